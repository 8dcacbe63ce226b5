// Stand-in for the Wear OS data layer's MessageEvent: a path and its bytes, with the node that sent
// it or, for what the phone sent, the node it went to.
package com.google.android.gms.wearable;

public class MessageEvent {

    public final String nodeId;
    private final String path;
    private final byte[] data;

    MessageEvent(String nodeId, String path, byte[] data) {
        this.nodeId = nodeId;
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
