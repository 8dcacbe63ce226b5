// Stand-in for the Wear OS data layer's MessageClient, talking to the watch that Wearable plays.
// Its Tasks are play-services-tasks' own, so their listeners run on the main thread.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class MessageClient {

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        Wearable.listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(Wearable.listeners.remove(listener));
    }

    /** Succeeds with a request id when the node is connected, and fails when it is not. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!Wearable.nodes.containsKey(nodeId)) {
            return Tasks.forException(new IOException("Node " + nodeId + " is not connected"));
        }
        Wearable.sent.add(new MessageEvent(nodeId, path, data));
        return Tasks.forResult(Wearable.sent.size());
    }
}
