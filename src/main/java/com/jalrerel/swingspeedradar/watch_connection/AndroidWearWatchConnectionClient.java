/*
 * Connects the app to a watch through the Wearable MessageClient and converts between the app's
 * HashMap messages and the watch's wire format. connect registers this object as the message
 * listener and starts a background lookup of connected nodes, and the first node found becomes the
 * target of every send. An empty outgoing map is sent as a ping; any other map is packed into a
 * DataMap whose bytes go out on the data path. Incoming pongs and DataMap payloads are turned back
 * into maps. All results, status changes and errors are reported through the inherited
 * connectionInterface.
 */
package com.jalrerel.swingspeedradar.watch_connection;

import android.app.Activity;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidWearWatchConnectionClient extends WatchConnectionClient implements MessageClient.OnMessageReceivedListener {

    /**
     * Set by connect; disconnect calls removeListener on it, so connect must have run first.
     */
    private MessageClient client;
    /**
     * Written by the lookup thread in findConnectedDevice and null until that lookup succeeds, so
     * a send issued right after connect can still report "No connected nodes".
     */
    private Node connectedDevice;

    public AndroidWearWatchConnectionClient(WatchConnection.WatchConnectionInterface connectionInterface) {
        super(connectionInterface);
    }

    @Override
    public void connect(Activity activity) {
        client = Wearable.getMessageClient(activity);
        // The listener is added before the node lookup starts, so incoming messages are handled
        // even while the lookup is pending.
        client.addListener(this);
        findConnectedDevice(activity);
    }

    @Override
    public void disconnect() {
        client.removeListener(this);
    }

    @Override
    public void sendMessage(final HashMap<String, Object> message) {
        if (connectedDevice == null) {
            connectionInterface.onError("No connected nodes");
            return;
        }
        // Each send starts its own thread; any exception thrown while building the request, such
        // as a ClassCastException from a value of the wrong type, is caught below and reported as
        // "Connection error".
        final Thread thread = new Thread(() -> {
            try {
                // An empty map is sent as a ping to the watch
                if (message.isEmpty()) {
                    client.sendMessage(connectedDevice.getId(), pingpath, null)
                            .addOnSuccessListener(integer -> {
                                HashMap<String, Object> result = new HashMap<>();
                                result.put("MESSAGE", "SUCCESS");
                                // The success result names the watch, for example "Wear " followed
                                // by the node's display name.
                                result.put("RESULT", "Wear " + connectedDevice.getDisplayName());
                                connectionInterface.onMessage(result);
                            })
                            .addOnFailureListener(e -> connectionInterface.onError("Connection failure"))
                            .addOnCanceledListener(() -> connectionInterface.onError("Connection canceled"));
                } else {
                    // The keys are tested in this order, and only the first match writes its
                    // fields; a map matching none of them still sends an empty DataMap.
                    PutDataMapRequest dataMapPutRequest = PutDataMapRequest.create(datapath);
                    if (message.containsKey("trainingChecker")) {
                        dataMapPutRequest.getDataMap().putBoolean("trainingChecker", true);
                        // IS_ACTIVE must hold a Boolean; a missing value fails on unboxing and
                        // ends in the catch block.
                        dataMapPutRequest.getDataMap().putBoolean(IS_ACTIVE, (Boolean) message.get(IS_ACTIVE));
                    } else if (message.containsKey(TARGET)) {
                        // The cast requires a Double, so an Integer stored under TARGET throws and
                        // is reported as "Connection error".
                        dataMapPutRequest.getDataMap().putDouble(TARGET, (double) message.get(TARGET));
                        dataMapPutRequest.getDataMap().putInt(METERS, (int) message.get(METERS));
                        dataMapPutRequest.getDataMap().putString(CLUB, (String) message.get(CLUB));
                    } else if (message.containsKey(SPEED)) {
                        dataMapPutRequest.getDataMap().putInt(SPEED, (int) message.get(SPEED));
                        dataMapPutRequest.getDataMap().putInt(DISTANCE, (int) message.get(DISTANCE));
                        dataMapPutRequest.getDataMap().putInt(CARRY, (int) message.get(CARRY));
                    } else if (message.containsKey(PROGRESS)) {
                        dataMapPutRequest.getDataMap().putInt(PROGRESS, (int) message.get(PROGRESS));
                        dataMapPutRequest.getDataMap().putInt(METERS, (int) message.get(METERS));
                        dataMapPutRequest.getDataMap().putString(CLUB, (String) message.get(CLUB));
                    }
                    // The request is never put into the data layer; its serialized DataMap bytes
                    // are only used as the message payload.
                    client.sendMessage(connectedDevice.getId(), datapath, dataMapPutRequest.asPutDataRequest().getData())
                            .addOnSuccessListener(integer -> {
                                HashMap<String, Object> result = new HashMap<>();
                                result.put("MESSAGE", "SUCCESS");
                                result.put("RESULT", "Success");
                                connectionInterface.onMessage(result);
                            })
                            .addOnFailureListener(e -> connectionInterface.onError("Connection failure"))
                            .addOnCanceledListener(() -> connectionInterface.onError("Connection canceled"));
                }
            } catch (Exception e) {
                connectionInterface.onError("Connection error");
            }
        });
        thread.start();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // A pong answers an earlier ping and is passed on as an empty map, the same shape that
        // sendMessage uses for a ping.
        if (messageEvent.getPath().equals(pongpath)) {
            connectionInterface.onMessage(new HashMap<>());
        } else if (messageEvent.getPath().equals(datapath)) {
            // Only the data path is decoded, and the keys are checked in the order MESSAGE,
            // GRAVITY, GYROSCOPE, TARGET; a DataMap with none of them and messages on other paths
            // are dropped without a callback.
            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData().clone());
            if (dataMap.containsKey(MESSAGE)) {
                String message = dataMap.getString(MESSAGE);
                HashMap<String, Object> map = new HashMap<>();
                map.put(MESSAGE, message);
                // Only a START message also carries the club and target fields.
                if (message.equals(MESSAGE_START)) {
                    map.put(CLUB, dataMap.getString(CLUB));
                    map.put(TARGET, dataMap.getInt(TARGET));
                }
                connectionInterface.onMessage(map);
            } else if (dataMap.containsKey(GRAVITY)) {
                HashMap<String, Object> map = new HashMap<>();
                // Sensor samples arrive as float arrays and are forwarded as double arrays
                // together with their shot id and timestamp.
                float[] floats = dataMap.getFloatArray(GRAVITY).clone();
                map.put(GRAVITY, changeToDouble(floats));
                addTimeAndTimestamp(map, dataMap);
                connectionInterface.onMessage(map);
            } else if (dataMap.containsKey(GYROSCOPE)) {
                HashMap<String, Object> map = new HashMap<>();
                float[] floats = dataMap.getFloatArray(GYROSCOPE).clone();
                map.put(GYROSCOPE, changeToDouble(floats));
                addTimeAndTimestamp(map, dataMap);
                connectionInterface.onMessage(map);
            } else if (dataMap.containsKey(TARGET)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put(TARGET, dataMap.getInt(TARGET));
                map.put(CLUB, dataMap.getString(CLUB));
                connectionInterface.onMessage(map);
            }
        }
    }

    private void findConnectedDevice(final Activity activity) {
        final Thread thread = new Thread(() -> {
            try {
                // Tasks.await blocks until the node list is ready, so this lookup has to run off
                // the main thread.
                List<Node> nodes = Tasks.await(Wearable.getNodeClient(activity).getConnectedNodes());
                if (nodes != null && !nodes.isEmpty()) {
                    // When several nodes are connected, only the first one in the returned list is
                    // used.
                    connectedDevice = nodes.get(0);
                    connectionInterface.onConnectStatus(WatchConnection.ConnectState.CONNECTED);
                } else {
                    connectionInterface.onConnectStatus(WatchConnection.ConnectState.NOT_AVAILABLE);
                    connectionInterface.onError("No connected nodes");
                }
            } catch (Exception e) {
                connectionInterface.onConnectStatus(WatchConnection.ConnectState.NOT_AVAILABLE);
                connectionInterface.onError("Connection error");
            }
        });
        thread.start();
    }

    private void addTimeAndTimestamp(Map<String, Object> map, DataMap dataMap) {
        // The watch's "time" long becomes the shot id as a string, so 1234 becomes "1234"; the
        // timestamp is converted the same way.
        String shotId = String.valueOf(dataMap.getLong("time"));
        String timestamp = String.valueOf(dataMap.getLong(TIMESTAMP));
        map.put(SHOT_ID, shotId);
        map.put(TIMESTAMP, timestamp);
    }

    /**
     * Widens each element into a new array of the same length, so {0.5f, -1f} becomes {0.5, -1.0}.
     */
    private double[] changeToDouble(float[] floats){
        double[] doubles = new double[floats.length];
        for (int i = 0; i < floats.length; i++) {
            doubles[i] = floats[i];
        }
        return doubles;
    }
}
