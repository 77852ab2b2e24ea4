// Stand-in for the carrier SDK's Stage interface (not the carrier's code): a key/value setting kept
// in an RMS store, with the members the canvas calls through it.
package sdk.core;

public interface Stage {
    String getStoreName();

    String getKey();

    String getValue();

    void setValue(String value);

    String getDefault();
}
