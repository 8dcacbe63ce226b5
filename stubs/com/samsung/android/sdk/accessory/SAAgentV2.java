// Stand-in for the Samsung Accessory SDK's SAAgentV2 (no accessory service or Samsung watch here).
// It plays the watch: the peers found are those that a run put in connectedPeers, and a connection
// to one is made at once, on the calling thread, as a socket of the class given to the constructor.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SAAgentV2 {

    public static final int PEER_AGENT_FOUND = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1;
    public static final int FINDPEER_SERVICE_NOT_FOUND = 2;
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1;
    public static final int CONNECTION_DUPLICATE_REQUEST = 2;
    public static final int CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE = 3;
    public static final int ERROR_AGENT_NOT_CREATED = 1;

    /** The watch's peers that a run connected. */
    public static final List<SAPeerAgent> connectedPeers = new ArrayList<>();

    private final Class<? extends SASocket> socketClass;
    private final Map<SAPeerAgent, SASocket> sockets = new HashMap<>();
    private boolean released;

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    /** Makes the agent of the class named, through its constructor that takes a Context. */
    public static void requestAgent(Context context, String agentClassName, RequestAgentCallback callback) {
        SAAgentV2 agent;
        try {
            agent = (SAAgentV2) Class.forName(agentClassName).getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            callback.onError(ERROR_AGENT_NOT_CREATED, e.toString());
            return;
        }
        callback.onAgentAvailable(agent);
    }

    public boolean isReleased() {
        return released;
    }

    public void releaseAgent() {
        released = true;
        for (SASocket socket : sockets.values()) {
            socket.close();
        }
    }

    protected void findPeerAgents() {
        if (connectedPeers.isEmpty()) {
            onFindPeerAgentsResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
        } else {
            onFindPeerAgentsResponse(connectedPeers.toArray(new SAPeerAgent[0]), PEER_AGENT_FOUND);
        }
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    private void connect(SAPeerAgent peerAgent) {
        SASocket socket = sockets.get(peerAgent);
        if (socket != null && socket.isConnected()) {
            onServiceConnectionResponse(peerAgent, socket, CONNECTION_ALREADY_EXIST);
            return;
        }
        if (released || !connectedPeers.contains(peerAgent)) {
            onServiceConnectionResponse(peerAgent, null, CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE);
            return;
        }
        try {
            // An inner socket class takes its agent as the constructor's one argument.
            Constructor<?> constructor = socketClass.getDeclaredConstructors()[0];
            socket = (SASocket) (constructor.getParameterCount() == 0
                    ? constructor.newInstance() : constructor.newInstance(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        socket.peer = peerAgent;
        sockets.put(peerAgent, socket);
        onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);
}
