package ixnolio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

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

    /**
     * Chooses "start game" on the title screen, then pauses the game thread so that the test steps
     * the game itself, tick by tick.
     */
    static MaskCanvas startGame() throws InterruptedException {
        MaskCanvas canvas = start();
        canvas.screen = MaskCanvas.SCREEN_TITLE;
        canvas.menuIndex = 0;
        press(canvas, Canvas.FIRE);
        canvas.paused = true;
        synchronized (canvas) {
            return canvas;
        }
    }

    /**
     * Stage 1 after its entry script, with the section's enemies gone when asked.
     */
    static MaskCanvas startStageOne(boolean withoutEnemies) throws Exception {
        MaskCanvas canvas = startGame();
        tickUntil(canvas, "the entry script ends", 20, () -> canvas.player.mode == 0);
        if (withoutEnemies) {
            removeEnemies(canvas);
        }
        return canvas;
    }

    static void removeEnemies(MaskCanvas canvas) {
        for (int i = 0; i < canvas.actors.size(); i++) {
            PlayerActor actor = (PlayerActor) canvas.actors.elementAt(i);
            if (actor.role == 1) {
                actor.mode = 3;
            }
        }
    }

    static void press(MaskCanvas canvas, int gameAction) {
        int key = canvas.getKeyCode(gameAction);
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void hold(MaskCanvas canvas, int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void release(MaskCanvas canvas, int gameAction) {
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    /**
     * One tick as the phone runs it: the game steps, then the screen is painted (shots and lightning
     * set their boxes while drawn). The actors' 1.5 s timers are moved back 100 ms, the length of a
     * tick on the phone.
     */
    static void step(MaskCanvas canvas) {
        canvas.step();
        if (screen == null) {
            screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        }
        canvas.paint(screen.getGraphics());
        for (int i = 0; i < canvas.actors.size(); i++) {
            PlayerActor actor = (PlayerActor) canvas.actors.elementAt(i);
            if (actor.startTick != 0) {
                actor.startTick -= 100;
            }
            if (actor.lastHitTime != 0) {
                actor.lastHitTime -= 100;
            }
        }
    }

    static Image screen;

    static void ticks(MaskCanvas canvas, int count) {
        for (int i = 0; i < count; i++) {
            step(canvas);
        }
    }

    /**
     * Steps the game until the condition holds; fails after the given number of ticks.
     */
    static void tickUntil(MaskCanvas canvas, String what, int limit, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < limit; i++) {
            if (condition.call().booleanValue()) {
                return;
            }
            step(canvas);
        }
        throw new AssertionError("not within " + limit + " ticks: " + what);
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
