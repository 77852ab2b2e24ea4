package sdk.core.net;

import javax.microedition.midlet.MIDlet;

import sdk.core.AuthResult;

/**
 * Test code only: puts itself in place of the billing stand-in and answers paid (code 0).
 */
public class PaidAuthClient extends AuthClient {
    public static void install() {
        instance = new PaidAuthClient();
    }

    public AuthResult authenticate(MIDlet midlet) {
        return new AuthResult(0);
    }
}
