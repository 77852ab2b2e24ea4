// Stand-in for the carrier billing SDK's AuthClient (not the carrier's code). It contacts nothing and
// answers every purchase check with code -2, unpaid.
package sdk.core.net;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import sdk.core.AuthResult;

public class AuthClient {
    protected static AuthClient instance = new AuthClient();
    String url;
    int requestType;

    public static AuthClient getInstance() {
        return instance;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public AuthResult authenticate(MIDlet midlet) throws IOException {
        return new AuthResult(-2);
    }
}
