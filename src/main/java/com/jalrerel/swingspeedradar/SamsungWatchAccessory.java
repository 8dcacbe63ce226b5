/*
 * Samsung Accessory SDK agent that finds the watch's peer agent, opens a socket to it, and turns
 * incoming bytes into message maps for a listener. init stores the listener, initializes the SDK
 * and starts the peer search; onFindPeerAgentsResponse requests a connection for each peer found,
 * and onServiceConnectionResponse hands the resulting ServiceConnection to the listener or reports
 * a disconnect. ServiceConnection parses each payload as JSON, where an array yields one onMessage
 * per element, and reports a lost connection. The listener is null until init runs, so SDK
 * callbacks arriving before that are ignored.
 */
package com.jalrerel.swingspeedradar;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class SamsungWatchAccessory extends SAAgentV2 {

    public static final String TAG = SamsungWatchAccessory.class.getName();
    /** The version of the service profile that this agent and the watch's agent speak. */
    private static final String PROFILE_VERSION = "2.0";

    /**
     * Set by init; each callback checks it for null before use.
     */
    private SamsungWatchAccessoryInterface watchAccessoryInterface;


    public interface SamsungWatchAccessoryInterface {
        void connected(ServiceConnection connectedSocket);

        void disconnected();

        void notAvailable();

        void onMessage(HashMap<String, Object> message);
    }

    public SamsungWatchAccessory(Context context) {
        // Passing ServiceConnection.class tells the SDK which socket class to create for
        // connections, which the casts in onServiceConnectionResponse depend on.
        super(TAG, context, ServiceConnection.class);
    }

    /**
     * Null arguments raise AssertionError. SDK support errors report notAvailable and are then
     * sorted by type, while any other failure reports notAvailable and releases the agent.
     */
    public void init(Context context, SamsungWatchAccessoryInterface watchAccessoryInterface) {
        if (context == null) {
            throw new AssertionError("App context cannot be null");
        }

        if (watchAccessoryInterface == null) {
            throw new AssertionError("Watch accessory interface cannot be null");
        }

        this.watchAccessoryInterface = watchAccessoryInterface;

        SA accessoryInstance = new SA();
        try {
            accessoryInstance.initialize(context);
            findPeerAgents();
        } catch (SsdkUnsupportedException ssdkUnsupportedException) {
            watchAccessoryInterface.notAvailable();
            processUnsupportedException(ssdkUnsupportedException);
        } catch (Exception exception) {
            exception.printStackTrace();
            watchAccessoryInterface.notAvailable();
            releaseAgent();
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // A connection is requested for every peer found, so several watches can each trigger
        // connected.
        if ((result == SAAgentV2.PEER_AGENT_FOUND) && (peerAgents != null)) {
            for (SAPeerAgent peerAgent : peerAgents) {
                requestServiceConnection(peerAgent);
            }
        } else if (result == SAAgentV2.FINDPEER_DEVICE_NOT_CONNECTED) {
            Log.d(TAG, "Device not connected");
            if (watchAccessoryInterface != null) {
                watchAccessoryInterface.disconnected();
            }
        } else if (result == SAAgentV2.FINDPEER_SERVICE_NOT_FOUND) {
            Log.d(TAG, "Service not found");
            if (watchAccessoryInterface != null) {
                watchAccessoryInterface.notAvailable();
            }
        } else {
            Log.d(TAG, "no connected peers");
            if (watchAccessoryInterface != null) {
                watchAccessoryInterface.disconnected();
            }
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        super.onServiceConnectionRequested(peerAgent);
        // Incoming requests are accepted only when the peer's profile version equals this agent's.
        if (peerAgent.getProfileVersion().equals(PROFILE_VERSION)) {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        if (watchAccessoryInterface != null) {
            // An existing or duplicate connection is treated like a new one, and the socket is
            // passed on in all three cases.
            if (result == SAAgentV2.CONNECTION_SUCCESS) {
                Log.d(TAG, "Connection success");
                watchAccessoryInterface.connected((ServiceConnection) socket);
            } else if (result == SAAgentV2.CONNECTION_ALREADY_EXIST) {
                Log.d(TAG, "Connection already exist");
                watchAccessoryInterface.connected((ServiceConnection) socket);

            } else if (result == SAAgentV2.CONNECTION_DUPLICATE_REQUEST) {
                Log.d(TAG, "Duplicate connection request");
                watchAccessoryInterface.connected((ServiceConnection) socket);

            } else {
                Log.d(TAG, "Error in connection");
                watchAccessoryInterface.disconnected();
            }
        }
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    /**
     * Unsupported vendor or device releases the agent, while library problems only log; the return
     * value is false only when an update is merely recommended.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException exception) {
        exception.printStackTrace();
        switch (exception.getType()) {
            case SsdkUnsupportedException.VENDOR_NOT_SUPPORTED:
            case SsdkUnsupportedException.DEVICE_NOT_SUPPORTED:
                releaseAgent();
                break;
            case SsdkUnsupportedException.LIBRARY_NOT_INSTALLED:
                Log.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
                break;
            case SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED:
                Log.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
                break;
            case SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED:
                Log.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
                return false;
        }
        return true;
    }

    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }


        @Override
        public void onError(int channelId, String string, int error) {

        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Bytes are decoded with the platform default charset.
            String msg = new String(data);
            Log.d(SamsungWatchAccessory.TAG, "Message from watch: " + msg);


            if (watchAccessoryInterface != null) {
                try {
                    // A leading '[' selects list parsing; anything else is parsed as a single JSON
                    // object.
                    if (msg.startsWith("[")) {
                        // a JSON array of messages
                        Type mapType = new TypeToken<List<HashMap<String, Object>>>() {
                        }.getType();
                        List<HashMap<String, Object>> messageList = new Gson().fromJson(msg, mapType);
                        for (HashMap<String, Object> message : messageList) {
                            watchAccessoryInterface.onMessage(message);
                        }
                    } else {
                        // Gson parses untyped JSON numbers as Double, so target is turned into an
                        // int, for example {"target":150} becomes 150.0 and then 150; elements of
                        // an array payload keep their Double values.
                        HashMap<String, Object> message = new Gson().fromJson(msg, HashMap.class);
                        if (message.containsKey("target")) {
                            Double target = (Double) message.get("target");
                            message.put("target", target.intValue());
                        }
                        watchAccessoryInterface.onMessage(message);
                    }
                } catch (Exception e) {
                    // Malformed payloads are logged and dropped without calling onMessage.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            // The socket is closed before the listener hears of the disconnect.
            close();
            if (watchAccessoryInterface != null) {
                watchAccessoryInterface.disconnected();
            }
        }
    }
}
