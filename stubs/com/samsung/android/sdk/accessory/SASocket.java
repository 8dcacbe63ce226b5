// Stand-in for the Samsung Accessory SDK's SASocket: a connection to one peer. What send writes is
// kept by channel for the run that plays the watch; a closed socket sends nothing.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SASocket {

    /** Each payload written, by channel id. */
    public final Map<Integer, List<byte[]>> sent = new HashMap<>();
    SAPeerAgent peer;

    protected SASocket(String name) {
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return peer;
    }

    public boolean isConnected() {
        return peer != null;
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (peer == null) {
            throw new IOException("Socket is not connected");
        }
        sent.computeIfAbsent(channelId, id -> new ArrayList<>()).add(data);
    }

    public void close() {
        peer = null;
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
