/*
 * Runs MainActivity under Robolectric and drives it from both ends: Dart calls go through the
 * DartExecutor of the engine that MainActivity caches as "jalrerel_engine", and the watch side is
 * played through Wearable's static nodes, listeners and sent list. Each test gets a fresh
 * activity, and tearDown clears both static stores so one test's engine, nodes or messages never
 * reach the next. Work that the watch client finishes later is checked through await, which
 * sentToWatch and answered build on. connectWatch must run first in any test that needs a found
 * node, because sends before the node lookup completes have no target.
 */
package com.jalrerel.swingspeedradar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.jalrerel.swingspeedradar.watch_connection.AndroidWearWatchConnectionClient;
import com.jalrerel.swingspeedradar.watch_connection.WatchConnection;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Dart (the Flutter stand-in) and the watch (the Wear stand-in) talking through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Dart calls MainActivity on this channel; the watch's samples flow back on SENSOR_CHANNEL
     * only while Dart listens there.
     */
    private static final String METHOD_CHANNEL = "com.watchit.golf.host/method_channel";
    private static final String SENSOR_CHANNEL = "com.watchit.golf.host/sensor_event";

    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void setUp() {
        // setup() takes the activity through its start-up lifecycle, which caches the engine, so
        // the lookup on the next line finds it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = FlutterEngineCache.getInstance().get("jalrerel_engine").getDartExecutor();
    }

    @After
    public void tearDown() {
        // The cache is process-wide, and a later MainActivity reuses a cached engine (see the
        // second activity at 126), so without this every test after the first would share one
        // engine.
        FlutterEngineCache.getInstance().remove("jalrerel_engine");
        // Wearable keeps nodes, listeners and sent messages in static lists, which would otherwise
        // carry over between tests.
        Wearable.reset();
    }

    /**
     * The Reply comes back at once; calls that the client answers later still have empty successes
     * and errors, so tests wait with await(answered(reply)).
     */
    private DartExecutor.Reply call(String method, Map<String, Object> arguments) {
        return dart.invokeMethod(METHOD_CHANNEL, method, arguments);
    }

    /** Runs the main looper until done holds, while the clients' threads work. */
    private static void await(BooleanSupplier done) {
        // 300 rounds of 10 ms give about three seconds; each round idles the main looper so that
        // callbacks posted to it run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        // Checking again after the loop turns a timeout into a failed assertion instead of a
        // silent return.
        assertTrue(done.getAsBoolean());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapping the interrupt as an AssertionError fails the test without making await's
            // callers declare a checked exception.
            throw new AssertionError(e);
        }
    }

    private static BooleanSupplier answered(DartExecutor.Reply reply) {
        // Either a success or an error counts as answered.
        return () -> reply.successes.size() + reply.errors.size() > 0;
    }

    /** Watch "w1" is connected, Dart starts listening, and the node lookup has found it. */
    private void connectWatch() {
        // The node must be registered before listening starts, so that the lookup made then finds
        // it.
        Wearable.connectNode("w1", "Pixel Watch");
        call("startListenWatchConnection", null);
        // Walks the private fields client, client and connectedDevice; the last is set once the
        // node lookup has found "w1".
        await(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "client"), "client"), "connectedDevice") != null);
    }

    /** The DataMap of the i-th message that the watch got. */
    private DataMap sentToWatch(int i) {
        // A send can land after the call that caused it returns, so the i-th message is waited for
        // before it is read.
        await(() -> Wearable.sent.size() > i);
        // Data messages all use "/data_path"; pings use "/ping", so a ping at index i fails this
        // check.
        assertEquals("/data_path", Wearable.sent.get(i).getPath());
        return DataMap.fromByteArray(Wearable.sent.get(i).getData());
    }

    /** The watch sends these values in a DataMap on "/data_path". */
    private static void sendFromWatch(Map<String, Object> values) {
        DataMap map = new DataMap();
        values.forEach((key, value) -> {
            // Only String, Integer, Long and float[] values are handled; any other type reaches
            // the float[] cast and throws ClassCastException.
            if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Long) map.putLong(key, (Long) value);
            else map.putFloatArray(key, (float[]) value);
        });
        // Delivered at once to each added listener, so its effects on dart.invoked can be checked
        // on the next line.
        Wearable.sendFromWatch("w1", "/data_path", map.toByteArray());
    }

    @Test
    public void startCachesEngineStartsFlutterAndGetsSamsungAgent() {
        FlutterEngine engine = FlutterEngineCache.getInstance().get("jalrerel_engine");
        assertTrue(engine.getDartExecutor().isExecutingDart());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Flutter runs in a FlutterActivity that is started on the cached engine's id, not inside
        // MainActivity.
        assertEquals(FlutterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("jalrerel_engine", started.getStringExtra(FlutterActivity.EXTRA_CACHED_ENGINE_ID));
        // Before startListenWatchConnection there is no watch client, so the check fails without
        // waiting.
        assertEquals(List.of("No watch client"), call("checkWatchConnection", null).errors);
        assertNotNull(ReflectionHelpers.getField(activity, "accessoryConsumer"));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second activity takes the engine already cached instead of making its own.
        assertSame(engine, ReflectionHelpers.getField(second, "flutterEngine"));
    }

    @Test
    public void stopListenWatchConnectionStopsWatchMessages() {
        connectWatch();
        call("stopListenWatchConnection", null);
        Wearable.sendFromWatch("w1", "/pong", null);
        // After stopping, the /pong from the watch no longer reaches Dart;
        // pongCallsCheckPhoneConnection shows the same message does while listening.
        assertTrue(dart.invoked.isEmpty());
    }

    @Test
    public void checkWatchConnectionPingsAndAnswersNodeName() {
        connectWatch();
        DartExecutor.Reply reply = call("checkWatchConnection", null);
        await(answered(reply));
        // The answer is "Wear " plus the node's display name, given only after the "/ping" was
        // sent to that node.
        assertEquals(List.of("Wear Pixel Watch"), reply.successes);
        assertEquals("/ping", Wearable.sent.get(0).getPath());
        assertEquals("w1", Wearable.sent.get(0).nodeId);
    }

    @Test
    public void pingOnConnectedReachesWatch() {
        Wearable.connectNode("w1", "Pixel Watch");
        List<String> errors = new CopyOnWriteArrayList<>();
        // The one-element array lets the anonymous callback reach the client that is made after
        // it.
        AndroidWearWatchConnectionClient[] wear = new AndroidWearWatchConnectionClient[1];
        wear[0] = new AndroidWearWatchConnectionClient(new WatchConnection.WatchConnectionInterface() {
            public void onConnectStatus(WatchConnection.ConnectState state) {
                // Sending from inside the connect callback checks that the client can already send
                // at that point; an empty map goes out as a "/ping".
                wear[0].sendMessage(new HashMap<>());
            }

            public void onMessage(HashMap<String, Object> event) {
            }

            public void onError(String error) {
                errors.add(error);
            }
        });
        wear[0].connect(activity);
        // Waiting for either outcome lets a send failure show its error at the next line instead
        // of timing out.
        await(() -> !Wearable.sent.isEmpty() || !errors.isEmpty());
        assertEquals(List.of(), errors);
        assertEquals("/ping", Wearable.sent.get(0).getPath());
    }

    @Test
    public void checkWatchConnectionErrors() {
        assertEquals(List.of("No watch client"), call("checkWatchConnection", null).errors);

        connectWatch();
        // Removing the node after the lookup makes the ping's send fail, so the pending call is
        // answered with "Connection failure".
        Wearable.removeNode("w1");
        DartExecutor.Reply reply = call("checkWatchConnection", null);
        await(answered(reply));
        assertEquals(List.of("Connection failure"), reply.errors);

        // Listening again repeats the lookup, which now finds no nodes; the next check then errors
        // at once, with no await.
        call("startListenWatchConnection", null);
        assertEquals(List.of("No connected nodes"), call("checkWatchConnection", null).errors);
    }

    @Test
    public void shotInfoReachesWatch() {
        connectWatch();
        // Integer arguments reach the watch as DataMap ints, and the call is answered "Success"
        // once the send completes.
        DartExecutor.Reply reply = call("shotInfo", Map.of("speed", 120, "distance", 200, "carry", 180));
        DataMap map = sentToWatch(0);
        assertEquals(120, map.getInt("speed"));
        assertEquals(200, map.getInt("distance"));
        assertEquals(180, map.getInt("carry"));
        await(answered(reply));
        assertEquals(List.of("Success"), reply.successes);
    }

    @Test
    public void targetReachesWatch() {
        connectWatch();
        // A double, an int and a String keep their types on the way to the watch.
        DartExecutor.Reply reply = call("target", Map.of("target", 150.5, "meters", 1, "club", "7i"));
        DataMap map = sentToWatch(0);
        assertEquals(150.5, map.getDouble("target"), 0);
        assertEquals(1, map.getInt("meters"));
        assertEquals("7i", map.getString("club"));
        await(answered(reply));
        assertEquals(List.of("Success"), reply.successes);
    }

    @Test
    public void challengeProgressReachesWatch() {
        connectWatch();
        // Only the message is checked here; this call's reply is not.
        call("challengeProgress", Map.of("progress", 3, "meters", 150, "club", "driver"));
        DataMap map = sentToWatch(0);
        assertEquals(3, map.getInt("progress"));
        assertEquals(150, map.getInt("meters"));
        assertEquals("driver", map.getString("club"));
    }

    @Test
    public void missingArgumentsTakeTheirDefaults() {
        connectWatch();
        // With no arguments: target -9, meters 0, club "" and, for challengeProgress, progress -1.
        call("target", Map.of());
        DataMap target = sentToWatch(0);
        assertEquals(-9, target.getDouble("target"), 0);
        // Proves meters is put as 0, not merely absent, since getInt also gives 0 for a missing
        // key.
        assertTrue(target.containsKey("meters"));
        assertEquals(0, target.getInt("meters"));
        assertEquals("", target.getString("club"));
        call("challengeProgress", Map.of());
        assertEquals(-1, sentToWatch(1).getInt("progress"));
    }

    @Test
    public void watchStartReachesDartAndFallsBackToInactiveAfterFiveSeconds() {
        connectWatch();
        // A "START" message is forwarded to Dart as startRequest with the watch's map unchanged as
        // its arguments.
        sendFromWatch(Map.of("MESSAGE", "START", "club", "7i", "target", 150));
        MethodCall start = dart.invoked.get(0);
        assertEquals("startRequest", start.method);
        assertEquals(Map.of("MESSAGE", "START", "club", "7i", "target", 150), start.arguments);

        // With no answer from Dart, five seconds on the main looper bring trainingChecker true and
        // isActive false to the watch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        DataMap map = sentToWatch(0);
        assertTrue(map.getBoolean("trainingChecker"));
        assertTrue(map.containsKey("isActive"));
        assertFalse(map.getBoolean("isActive"));
    }

    @Test
    public void startRequestAnswersWatchAndCancelsFallback() {
        connectWatch();
        // A startRequest with no START pending is answered with null and sends nothing, since the
        // message read at 254 is the first sent.
        assertEquals(Collections.singletonList(null), call("startRequest", Map.of("isActive", true)).successes);
        sendFromWatch(Map.of("MESSAGE", "START", "club", "7i", "target", 150));

        DartExecutor.Reply reply = call("startRequest", Map.of("isActive", true));
        DataMap map = sentToWatch(0);
        assertTrue(map.getBoolean("trainingChecker"));
        assertTrue(map.getBoolean("isActive"));
        await(answered(reply));
        assertEquals(List.of("Success"), reply.successes);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The idle lets a pending fallback run and the sleep lets its send finish; one message in
        // sent means the fallback was cancelled.
        sleep(200);
        assertEquals(1, Wearable.sent.size());
    }

    @Test
    public void finishFinishesActivity() {
        call("finish", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pongCallsCheckPhoneConnection() {
        connectWatch();
        Wearable.sendFromWatch("w1", "/pong", null);
        assertEquals("checkPhoneConnection", dart.invoked.get(0).method);
        // A "/pong" becomes checkPhoneConnection with the argument true.
        assertEquals(true, dart.invoked.get(0).arguments);
    }

    @Test
    public void watchMessagesStreamWhileDartListens() {
        connectWatch();
        List<Object> events = dart.listen(SENSOR_CHANNEL);
        sendFromWatch(Map.of("GRAVITY", new float[]{0.5f, -9.8f, 0.1f}, "time", 42L, "timestamp", 1000L));
        sendFromWatch(Map.of("target", 150, "club", "7i"));
        sendFromWatch(Map.of("MESSAGE", "STOP"));

        Map<?, ?> sample = (Map<?, ?>) events.get(0);
        // Sensor float arrays reach Dart as double arrays, and the watch's "time" becomes the
        // String "shotId", beside "timestamp" as a String.
        assertArrayEquals(new double[]{0.5, -9.8, 0.1}, (double[]) sample.get("GRAVITY"), 1e-6);
        assertEquals("42", sample.get("shotId"));
        assertEquals("1000", sample.get("timestamp"));
        // Maps without sensor values pass through unchanged.
        assertEquals(Map.of("target", 150, "club", "7i"), events.get(1));
        assertEquals(Map.of("MESSAGE", "STOP"), events.get(2));

        dart.cancel(SENSOR_CHANNEL);
        sendFromWatch(Map.of("GYROSCOPE", new float[]{1f}, "time", 43L, "timestamp", 1001L));
        // After cancel the later sample is dropped, so only the three earlier events remain.
        assertEquals(3, events.size());
    }

    @Test
    public void pendingCallIsAnsweredOnlyOnce() {
        connectWatch();
        DartExecutor.Reply reply = call("shotInfo", Map.of("speed", 1, "distance", 2, "carry", 3));
        await(answered(reply));
        sendFromWatch(Map.of("MESSAGE", "SUCCESS"));
        // Neither a later "SUCCESS" from the watch nor an error answers the call again; its first
        // answer stays its only one.
        activity.onError("Connection error");
        assertEquals(List.of("Success"), reply.successes);
        assertTrue(reply.errors.isEmpty());
    }
}
