/*
 * Hosts a cached Flutter engine and bridges its Dart code to a paired smartwatch. onCreate creates
 * or reuses the engine, opens a Flutter screen on it, registers a method channel for commands and
 * an event channel for streamed watch data, then asks ConnectionChooser for a connection kind and
 * requests the Samsung accessory agent. Dart commands become HashMaps sent through the
 * WatchConnection client, and the Result of the latest one waits in a single field until the watch
 * answers with a SUCCESS message or an error arrives. Incoming watch messages are routed on the UI
 * thread to a Dart method call, that pending Result, or the event sink. startListenWatchConnection
 * must run first, since the other watch commands fail with "No watch client" while the client is
 * null.
 */
package com.jalrerel.swingspeedradar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.jalrerel.swingspeedradar.watch_connection.AndroidWearWatchConnectionClient;
import com.jalrerel.swingspeedradar.watch_connection.ConnectionChooser;
import com.jalrerel.swingspeedradar.watch_connection.SamsungWatchConnectionClient;
import com.jalrerel.swingspeedradar.watch_connection.WatchConnection;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements WatchConnection.WatchConnectionInterface, ConnectionChooser.ConnectionChooserInterface {

    /**
     * Taken from or stored in FlutterEngineCache under FLUTTER_ENGINE, so the Flutter screen and
     * both channels share one Dart isolate.
     */
    private FlutterEngine flutterEngine;
    private MethodChannel methodChannel;
    /**
     * Null until startListenWatchConnection, which replaces it on every call.
     */
    private WatchConnection client;
    /**
     * Set only while Dart listens on the sensor channel; when it is null, watch data that reaches
     * the sink branches is dropped.
     */
    private EventChannel.EventSink eventSink;
    private final String TAG = "Mobile MainActivity";

    /**
     * Result of the latest command awaiting a watch reply; a newer command replaces it, and
     * onMessage or onError clear it after completing it.
     */
    private MethodChannel.Result result;

    /**
     * Filled asynchronously by agentCallback; while it is null, startListenWatchConnection falls
     * back to the Android Wear client.
     */
    private SamsungWatchAccessory accessoryConsumer;
    private ConnectionChooser.ChosenConnection chosenConnection;

    /**
     * Non-null only during the five-second window after the watch sends START; startRequest uses
     * it to tell whether that window is still open.
     */
    private Handler checkingConnectionHandler;

    private final static String FLUTTER_METHOD_CHANNEL = "com.watchit.golf.host/method_channel";
    private final static String FLUTTER_SENSOR_CHANNEL = "com.watchit.golf.host/sensor_event";
    private final static String FLUTTER_ENGINE = "jalrerel_engine";

    /**
     * Method names and argument keys shared with the Dart side over the method channel, so they
     * must match the strings used there.
     */
    private final static String IS_ACTIVE = "isActive";
    private final static String CHALLENGE_PROGRESS = "challengeProgress";
    public static final String TRAINING_CHECKER = "trainingChecker";
    private final static String START_REQUEST = "startRequest";
    private final static String CHECK_WATCH_CONNECTION = "checkWatchConnection";
    private final static String CHECK_PHONE_CONNECTION = "checkPhoneConnection";
    private final static String FINISH = "finish";
    private final static String START_LISTEN_WATCH_CONNECTION = "startListenWatchConnection";
    private final static String STOP_LISTEN_WATCH_CONNECTION = "stopListenWatchConnection";
    private final static String SHOT_INFO = "shotInfo";

    /**
     * Key and values of the MESSAGE entry that onMessage inspects in maps coming from the watch.
     */
    public static final String MESSAGE = "MESSAGE";
    public static final String MESSAGE_SUCCESS = "SUCCESS";
    public static final String MESSAGE_RESULT = "RESULT";
    public static final String MESSAGE_START = "START";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated, the cached engine is reused so the Dart entrypoint is
        // not executed a second time.
        if (!FlutterEngineCache.getInstance().contains(FLUTTER_ENGINE)) {
            flutterEngine = new FlutterEngine(this);
            flutterEngine
                    .getDartExecutor()
                    .executeDartEntrypoint(
                            DartExecutor.DartEntrypoint.createDefault()
                    );

            FlutterEngineCache.getInstance().put(FLUTTER_ENGINE, flutterEngine);
        } else {
            // A new activity instance starts with a null field, so it picks up the engine already
            // in the cache.
            if (flutterEngine == null) {
                flutterEngine = FlutterEngineCache.getInstance().get(FLUTTER_ENGINE);
            }
        }

        super.onCreate(savedInstanceState);
        // The launched FlutterActivity is bound to the same cached engine, which is why the
        // channels registered below reach the Dart code shown on screen.
        startActivity(
                FlutterActivity.withCachedEngine(FLUTTER_ENGINE).build(this)
        );

        // Setup method channel
        initMethodChannel();

        // Setup event channel
        initEventChannel();

        // The choice comes back through onConnectionChosen and is read later when
        // startListenWatchConnection picks a client type.
        ConnectionChooser.chooseConnection(this, this);

        // The agent arrives in agentCallback.onAgentAvailable.
        SAAgentV2.requestAgent(getApplicationContext(), SamsungWatchAccessory.class.getName(), agentCallback);
    }

    @Override
    protected void onDestroy() {
        // The watch client and a pending fallback would otherwise outlive the activity.
        if (client != null) {
            client.disconnect();
        }
        if (checkingConnectionHandler != null) {
            checkingConnectionHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void initEventChannel() {
        new EventChannel(flutterEngine.getDartExecutor(), FLUTTER_SENSOR_CHANNEL).setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        eventSink = events;
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        eventSink = null;
                    }
                }
        );
    }

    /*
     * Handles calls from Dart over the method channel and forwards them to the watch
     */
    private void initMethodChannel() {
        methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor(),
                FLUTTER_METHOD_CHANNEL);

        methodChannel.setMethodCallHandler((call, result) -> {
            Log.d(TAG, call.method);
            switch (call.method) {

                // Disconnects without clearing client, so later commands still find a non-null
                // client.
                case STOP_LISTEN_WATCH_CONNECTION:
                    if (client != null) {
                        client.disconnect();
                    }
                    result.success(null);
                    break;
                case START_LISTEN_WATCH_CONNECTION:
                    // The previous client is disconnected before being replaced so two connections
                    // are never left open; Samsung is used only when the agent exists and SAMSUNG
                    // was chosen.
                    if (client != null) {
                        client.disconnect();
                    }
                    if (accessoryConsumer == null || chosenConnection != ConnectionChooser.ChosenConnection.SAMSUNG) {
                        client = new WatchConnection(new AndroidWearWatchConnectionClient(this));
                    } else {
                        client = new WatchConnection(new SamsungWatchConnectionClient(accessoryConsumer, this));
                    }
                    client.connect(this);
                    result.success(null);
                    break;
                case CHECK_WATCH_CONNECTION:
                    if (client == null) {
                        result.error("", "No watch client", null);
                    } else {
                        // An empty map is sent as a probe; the stored Result completes only when a
                        // SUCCESS message or an error comes back.
                        this.result = result;
                        client.sendMessage(new HashMap<>());
                    }
                    break;

                case SHOT_INFO:
                    if (client == null) {
                        result.error("", "No watch client", null);
                    } else {
                        // Missing arguments default to 0 and are sent to the watch as is.
                        int speed = call.hasArgument("speed") ? (int) call.argument("speed") : 0;
                        int distance = call.hasArgument("distance") ? (int) call.argument("distance") : 0;
                        int carry = call.hasArgument("carry") ? (int) call.argument("carry") : 0;

                        this.result = result;
                        sendMessageToWatch(distance, carry, speed);
                    }
                    break;

                case "target":
                    if (client == null) {
                        result.error("", "No watch client", null);
                    } else {
                        // target is read as a double and defaults to -9 when absent; club defaults
                        // to an empty string.
                        double target = call.hasArgument("target") ? (double) call.argument("target") : -9;
                        int meters = call.hasArgument("meters") ? (int) call.argument("meters") : 0;
                        String club = call.hasArgument("club") ? (String) call.argument("club") : "";

                        this.result = result;
                        sendTargetToWatch(target, meters, club);
                    }
                    break;

                case CHALLENGE_PROGRESS:
                    if (client == null) {
                        result.error("", "No watch client", null);
                    } else {
                        // progress defaults to -1 when Dart omits it.
                        int progress = call.hasArgument("progress") ? (int) call.argument("progress") : -1;
                        int meters = call.hasArgument("meters") ? (int) call.argument("meters") : 0;
                        String club = call.hasArgument("club") ? (String) call.argument("club") : "";
                        this.result = result;
                        sendChallengeProgress(progress, meters, club);
                    }
                    break;

                case START_REQUEST:
                    if (client == null) {
                        result.error("", "No watch client", null);
                    } else {
                        // The reply is honoured only inside the window opened by a START message;
                        // outside it the call succeeds with null and nothing is sent.
                        if (checkingConnectionHandler != null) {
                            boolean isActive = call.hasArgument(IS_ACTIVE) ? (boolean) call.argument(IS_ACTIVE) : false;
                            // Cancelling the pending fallback stops it from also sending isActive
                            // false after Dart has already answered.
                            checkingConnectionHandler.removeCallbacksAndMessages(null);
                            checkingConnectionHandler = null;
                            this.result = result;
                            sendTrainingCheckerToWatch(isActive);
                        } else {
                            result.success(null);
                        }
                    }
                    break;

                case FINISH:
                    // finish runs on the UI thread, and the result is answered immediately without
                    // waiting for it.
                    runOnUiThread(this::finish);
                    result.success(null);
                    break;

                default:
                    result.notImplemented();
            }
        });
    }

    private void sendChallengeProgress(int progress, int meters, String club) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("progress", progress);
        message.put("meters", meters);
        message.put("club", club);
        client.sendMessage(message);
    }

    /**
     * trainingChecker is always true and marks the message kind, while isActive carries Dart's
     * answer or false from the timeout.
     */
    private void sendTrainingCheckerToWatch(boolean isActive) {
        HashMap<String, Object> message = new HashMap<>();
        message.put(TRAINING_CHECKER, true);
        message.put(IS_ACTIVE, isActive);
        client.sendMessage(message);
    }

    private void sendTargetToWatch(double target, int meters, String club) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("target", target);
        message.put("meters", meters);
        message.put("club", club);
        client.sendMessage(message);
    }

    private void sendMessageToWatch(int distance, int carry, int speed) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("speed", speed);
        message.put("distance", distance);
        message.put("carry", carry);
        client.sendMessage(message);
    }

    @Override
    public void onConnectionChosen(ConnectionChooser.ChosenConnection connection) {
        chosenConnection = connection;
    }

    /**
     * Connection state changes are ignored; Dart learns connectivity only through
     * checkWatchConnection and incoming messages.
     */
    @Override
    public void onConnectStatus(WatchConnection.ConnectState state) {

    }

    @Override
    public void onMessage(HashMap<String, Object> message) {
        Log.d(TAG, "Send message to phone: " + message.toString());
        // Channel calls must run on the platform main thread, and this callback may arrive on
        // another thread.
        runOnUiThread(() -> {
            // An empty map from the watch is reported to Dart as checkPhoneConnection with true.
            if (message.isEmpty()) {
                methodChannel.invokeMethod(CHECK_PHONE_CONNECTION, true);
            } else if (message.containsKey(MESSAGE)) {
                String msg = (String) message.get(MESSAGE);
                if (msg != null && msg.equals(MESSAGE_START)) {
                    // Trace: watch sends {MESSAGE: START}, Dart gets startRequest with the whole
                    // map, and a 5000 ms timer starts; if Dart calls startRequest within it, its
                    // isActive is sent, otherwise the timer sends isActive false.
                    methodChannel.invokeMethod(START_REQUEST, message);
                    // A START arriving during an open window restarts the timer, so only one
                    // fallback is ever pending.
                    if (checkingConnectionHandler != null) {
                        checkingConnectionHandler.removeCallbacksAndMessages(null);
                        checkingConnectionHandler = null;
                    }
                    // Created inside runOnUiThread, so it posts to the main looper.
                    checkingConnectionHandler = new Handler();
                    checkingConnectionHandler.postDelayed(() -> {
                        checkingConnectionHandler = null;
                        sendTrainingCheckerToWatch(false);
                    }, 5000);
                } else if (msg != null && msg.equals(MESSAGE_SUCCESS)) {
                    // The RESULT value, possibly null if absent, completes the pending call; with
                    // no pending call the reply is discarded.
                    if (result != null) {
                        String res = (String) message.get(MESSAGE_RESULT);
                        result.success(res);
                        result = null;
                    }
                } else if (eventSink != null) {
                    eventSink.success(message);
                }
            } else if (eventSink != null) {
                eventSink.success(message);
            }
        });
    }

    @Override
    public void onError(String error) {
        runOnUiThread(() -> {
            // Only a pending call is failed; with no pending call the error is dropped.
            if (result != null) {
                result.error("", error, null);
                result = null;
            }
        });
    }

    /**
     * When agent creation fails only a log is written, so accessoryConsumer stays null and the
     * Android Wear path is used.
     */
    private final SAAgentV2.RequestAgentCallback agentCallback = new SAAgentV2.RequestAgentCallback() {

        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            accessoryConsumer = (SamsungWatchAccessory) agent;
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "Agent initialization error: " + errorCode + ". ErrorMsg: " + message);
        }
    };
}
