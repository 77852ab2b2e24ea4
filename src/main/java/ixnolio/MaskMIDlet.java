package ixnolio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point that shows a single MaskCanvas when started and provides a static quit that destroys
 * and exits through the last constructed instance.
 */
public class MaskMIDlet extends MIDlet {
    MaskCanvas canvas = new MaskCanvas(this);
    static MaskMIDlet instance;

    public MaskMIDlet() {
	instance = this;	// store reference for quit()
    }

    public void startApp() {
    	Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    // static hook to shut down the app.
    public static void quit() {
	// quit requires a constructed instance, and it clears instance afterwards, so it can run only
	// once.
	instance.destroyApp(true);
	instance.notifyDestroyed();
	instance = null;	
    }
}
