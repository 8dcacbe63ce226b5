/*
 * Shared base for the watch transport clients. It holds the callback interface and the path and
 * key strings that both sides of the connection must agree on, and each subclass implements
 * connect, disconnect and sendMessage and reports results through connectionInterface.
 */
package com.jalrerel.swingspeedradar.watch_connection;

import android.app.Activity;

import java.util.HashMap;

public abstract class WatchConnectionClient {

    /**
     * Message paths: data carries DataMap payloads, and ping and pong form the reachability check
     * in AndroidWearWatchConnectionClient.
     */
    protected static final String datapath = "/data_path";
    protected static final String pingpath = "/ping";
    protected static final String pongpath = "/pong";
    /**
     * Public keys used by callers that build outgoing maps; sendMessage picks its branch from
     * which of them are present.
     */
    public static final String TARGET = "target";
    public static final String METERS = "meters";
    public static final String CLUB = "club";
    public static final String SPEED = "speed";
    public static final String DISTANCE = "distance";
    public static final String CARRY = "carry";
    public static final String PROGRESS = "progress";
    /**
     * Keys read from incoming watch data and written into the maps passed to onMessage.
     */
    protected static final String MESSAGE = "MESSAGE";
    protected static final String MESSAGE_START = "START";
    protected static final String TIMESTAMP = "timestamp";
    protected static final String SHOT_ID = "shotId";
    protected static final String GRAVITY = "GRAVITY";
    protected static final String GYROSCOPE = "GYROSCOPE";
    protected static final String ACCELEROMETER = "ACCELEROMETER";
    public static final String IS_ACTIVE = "isActive";

    protected final WatchConnection.WatchConnectionInterface connectionInterface;

    protected WatchConnectionClient(final WatchConnection.WatchConnectionInterface connectionInterface) {
        this.connectionInterface = connectionInterface;
    }

    public abstract void connect(final Activity activity);

    public abstract void disconnect();

    public abstract void sendMessage(final HashMap<String, Object> message);

}
