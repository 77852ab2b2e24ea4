/*
 * Chooses title menu entry 3 and checks that this destroys the MIDlet: its static instance is
 * cleared, and the emulator no longer reports it as the current MIDlet.
 */
package ixnolio;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitDestroysTheMidlet() throws Exception {
        MaskCanvas canvas = Phone.start();
        MaskMIDlet midlet = MaskMIDlet.instance;
        canvas.menuIndex = 3;
        Phone.press(canvas, Canvas.FIRE);
        assertNull(MaskMIDlet.instance);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
