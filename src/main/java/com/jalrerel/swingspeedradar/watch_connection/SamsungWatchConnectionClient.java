/*
 * Adapts SamsungWatchAccessory to the WatchConnectionClient contract. connect hands the accessory
 * a callback that maps its availability, connection and disconnection events onto ConnectState
 * values and forwards its incoming maps unchanged. The service connection supplied on connection
 * is kept and used for sending, where each map is encoded as JSON text.
 */
package com.jalrerel.swingspeedradar.watch_connection;

import android.app.Activity;

import com.jalrerel.swingspeedradar.SamsungWatchAccessory;

import java.util.HashMap;

import org.json.JSONObject;

public class SamsungWatchConnectionClient extends WatchConnectionClient {

    private SamsungWatchAccessory.ServiceConnection client;
    private String TAG = "SamsungWatchClient";
    private final SamsungWatchAccessory accessoryConsumer;

    public SamsungWatchConnectionClient(SamsungWatchAccessory accessory, WatchConnection.WatchConnectionInterface connectionInterface) {
        super(connectionInterface);
        this.accessoryConsumer = accessory;
    }

    @Override
    public void connect(Activity activity) {
        // Without an accessory, NOT_AVAILABLE is reported and init is never called.
        if (accessoryConsumer == null) {
            connectionInterface.onConnectStatus(WatchConnection.ConnectState.NOT_AVAILABLE);
            return;
        }
        accessoryConsumer.init(activity.getApplicationContext(), new SamsungWatchAccessory.SamsungWatchAccessoryInterface() {

            @Override
            public void notAvailable() {
                connectionInterface.onConnectStatus(WatchConnection.ConnectState.NOT_AVAILABLE);
            }

            @Override
            public void connected(SamsungWatchAccessory.ServiceConnection serviceConnection) {
                // Until this callback runs, sendMessage drops messages without any callback.
                client = serviceConnection;
                connectionInterface.onConnectStatus(WatchConnection.ConnectState.CONNECTED);
            }

            @Override
            public void disconnected() {
                connectionInterface.onConnectStatus(WatchConnection.ConnectState.DISCONNECTED);
            }

            @Override
            public void onMessage(HashMap<String, Object> message) {
                connectionInterface.onMessage(message);
            }
        });
    }

    @Override
    public void disconnect() {
        // DISCONNECTED is reported before closing, even when no connection was ever made.
        connectionInterface.onConnectStatus(WatchConnection.ConnectState.DISCONNECTED);
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void sendMessage(HashMap<String, Object> message) {
        if (client != null) {
            try {
                // The map becomes JSON text, and its bytes, in the platform default charset (UTF-8
                // on Android), are the payload.
                JSONObject jsonMessage = new JSONObject(message);
                client.send(110, jsonMessage.toString().getBytes());
                HashMap<String, Object> result = new HashMap<>();
                result.put("MESSAGE", "SUCCESS");
                // Success is reported as soon as send returns, with a result naming the peer's id.
                result.put("RESULT", "Samsung " + client.getConnectedPeerAgent().getPeerId());
                connectionInterface.onMessage(result);
            } catch (Exception e) {
                connectionInterface.onError("Connection error");
            }
        }
    }


}
