// Stand-in for the carrier billing SDK's AuthResult (not the carrier's code): only getCode(), which
// the purchase check reads.
package sdk.core;

public class AuthResult {
    private final int code;

    public AuthResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
