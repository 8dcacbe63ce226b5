// Stand-in for the Wear OS data layer (no Google Play services or paired watch here). It plays the
// paired watch: a run connects and removes nodes, reads each message that the phone sent to a
// connected node, and sends messages from the watch to the listeners added.
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wearable {

    static final Map<String, Node> nodes = new ConcurrentHashMap<>();
    static final List<MessageClient.OnMessageReceivedListener> listeners = new CopyOnWriteArrayList<>();
    /** Each message that the phone sent, with the node it went to, in order. */
    public static final List<MessageEvent> sent = new CopyOnWriteArrayList<>();

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static void connectNode(String id, String displayName) {
        nodes.put(id, new Node(id, displayName));
    }

    public static void removeNode(String id) {
        nodes.remove(id);
    }

    /** The watch sends a message on a path to each listener added. */
    public static void sendFromWatch(String nodeId, String path, byte[] data) {
        for (MessageClient.OnMessageReceivedListener listener : listeners) {
            listener.onMessageReceived(new MessageEvent(nodeId, path, data));
        }
    }

    /** Unpairs the watch: no nodes, listeners or sent messages are left. */
    public static void reset() {
        nodes.clear();
        listeners.clear();
        sent.clear();
    }
}
