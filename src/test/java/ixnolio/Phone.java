package ixnolio;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the phone does, once per test class (each class runs in its own JVM),
 * and drives its canvas.
 */
final class Phone {
    private Phone() {
    }

    static MaskCanvas start() throws InterruptedException {
        if (MaskMIDlet.instance == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ixnolio.MaskMIDlet" });
        }
        for (int i = 0; i < 200 && (MaskMIDlet.instance == null
                || Display.getDisplay(MaskMIDlet.instance).getCurrent() != MaskMIDlet.instance.canvas); i++) {
            Thread.sleep(20);
        }
        return MaskMIDlet.instance.canvas;
    }

    static void press(MaskCanvas canvas, int gameAction) {
        int key = canvas.getKeyCode(gameAction);
        canvas.keyPressed(key);
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            if (condition.call().booleanValue()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
