/*
 * Drives the MIDlet, started once by Phone.start, through its title screen with simulated key
 * presses. The tests check which canvas is shown, that the sound setting toggles and carries over
 * to a newly built canvas, and that the purchase check ends unpaid. All tests share one static
 * canvas, so each one sets menuIndex before pressing keys.
 */
package ixnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    static MaskCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void midletStartsOnTheTitleCanvas() {
        assertSame(canvas, Display.getDisplay(MaskMIDlet.instance).getCurrent());
        assertEquals(MaskCanvas.SCREEN_TITLE, canvas.screen);
        assertSame(MaskMIDlet.instance, canvas.appManager);
    }

    @Test
    public void soundSettingTogglesAndIsReadBackFromTheStore() {
        assertTrue("the null sound device gives a sound line", canvas.soundLine);
        boolean before = canvas.soundOn;
        // From index 0, DOWN then FIRE toggles sound, and the second FIRE restores it for later
        // tests.
        canvas.menuIndex = 0;
        Phone.press(canvas, Canvas.DOWN);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(!before, canvas.soundOn);
        // A fresh canvas showing the toggled value proves the setting was stored.
        assertEquals(!before, new MaskCanvas(MaskMIDlet.instance).soundOn);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(before, new MaskCanvas(MaskMIDlet.instance).soundOn);
        assertNotNull(canvas.hitSound0);
    }

    @Test
    public void verificationEndsUnpaid() throws Exception {
        canvas.menuIndex = 0;
        Phone.press(canvas, Canvas.UP);
        Phone.press(canvas, Canvas.UP);
        assertEquals(2, canvas.menuIndex);
        Phone.press(canvas, Canvas.FIRE);
        Phone.waitFor("the purchase check", () -> canvas.stateCode.equals("计费验证失败，请给您的钱包充值后再次验证！"));
    }
}
