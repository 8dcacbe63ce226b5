/*
 * Thin facade that forwards connect, disconnect and sendMessage unchanged to the client it is
 * given. It also defines the connection states and the callback interface that every client uses
 * to report status, incoming maps and error text.
 */
package com.jalrerel.swingspeedradar.watch_connection;

import android.app.Activity;

import java.util.HashMap;

public class WatchConnection {

    private final WatchConnectionClient client;

    public WatchConnection(final WatchConnectionClient client) {
        this.client = client;
    }

    public void connect(final Activity activity) {
        client.connect(activity);
    }

    public void disconnect() {
        client.disconnect();
    }

    public void sendMessage(final HashMap<String, Object> message) {
        client.sendMessage(message);
    }

    public enum ConnectState {
        NOT_AVAILABLE,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Callbacks can arrive on background threads, for example from the lookup thread in
     * AndroidWearWatchConnectionClient.
     */
    public interface WatchConnectionInterface {
        void onConnectStatus(final ConnectState state);

        void onMessage(final HashMap<String, Object> message);

        void onError(final String error);
    }

}
