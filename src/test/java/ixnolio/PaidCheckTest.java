/*
 * Flips the sound setting, installs PaidAuthClient and chooses title menu entry 2. Once the
 * canvas's state text shows success, a new MaskCanvas must read back the flipped setting.
 */
package ixnolio;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import sdk.core.net.PaidAuthClient;

public class PaidCheckTest {
    @Test
    public void paidCheckSucceedsAndSavesTheSoundSetting() throws Exception {
        final MaskCanvas canvas = Phone.start();
        PaidAuthClient.install();
        canvas.soundOn = !canvas.soundOn;
        canvas.menuIndex = 2;
        Phone.press(canvas, Canvas.FIRE);
        Phone.waitFor("the purchase check", () -> canvas.stateCode.equals("验证成功！"));
        assertEquals(canvas.soundOn, new MaskCanvas(MaskMIDlet.instance).soundOn);
    }
}
