/*
 * Tests the Samsung transport as the app builds it: SamsungWatchAccessory is the agent that
 * MainActivity obtains, SamsungWatchConnectionClient wraps it, and WatchConnection wraps that
 * client. The test class is the callback and keeps each connect state, message and error in order
 * for the asserts. setUp makes the device pass the SDK's checks and puts "peer-7" in the static
 * SAAgentV2.connectedPeers, which the agent searches when connect runs. socket() reads the
 * client's current connection by reflection, so it must be called after connect to see that
 * connection's socket.
 */
package com.jalrerel.swingspeedradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.jalrerel.swingspeedradar.watch_connection.SamsungWatchConnectionClient;
import com.jalrerel.swingspeedradar.watch_connection.WatchConnection;
import com.jalrerel.swingspeedradar.watch_connection.WatchConnection.ConnectState;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import io.flutter.embedding.engine.FlutterEngineCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Samsung transport, with the agent that MainActivity gets and the Samsung stand-in as the watch. */
@RunWith(RobolectricTestRunner.class)
public class SamsungWatchAccessoryTest implements WatchConnection.WatchConnectionInterface {

    private final List<ConnectState> states = new ArrayList<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * "peer-7" is the only peer setUp connects, so it is the one that connect finds.
     */
    private final SAPeerAgent peer = new SAPeerAgent("peer-7", "1.0");
    private MainActivity activity;
    private SamsungWatchAccessory agent;
    private SamsungWatchConnectionClient samsungClient;
    private WatchConnection connection;

    @Override
    public void onConnectStatus(ConnectState state) {
        states.add(state);
    }

    @Override
    public void onMessage(HashMap<String, Object> message) {
        messages.add(message);
    }

    @Override
    public void onError(String error) {
        errors.add(error);
    }

    @Before
    public void setUp() {
        // Set before the activity is built; unsupportedDevicesAreNotAvailable changes it later to
        // show the check is made when connect runs.
        ShadowBuild.setManufacturer("samsung");
        PackageInfo service = new PackageInfo();
        service.packageName = SA.SERVICE_PACKAGE;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Installed after the activity is built, which works because the package check also
        // happens at connect time.
        shadowOf(activity.getPackageManager()).installPackage(service);
        // The static peer list outlives the test, hence its clear in tearDown.
        SAAgentV2.connectedPeers.add(peer);
        // The same agent object that MainActivity got, so callbacks invoked on it here reach the
        // client under test.
        agent = ReflectionHelpers.getField(activity, "accessoryConsumer");
        samsungClient = new SamsungWatchConnectionClient(agent, this);
        connection = new WatchConnection(samsungClient);
    }

    @After
    public void tearDown() {
        FlutterEngineCache.getInstance().remove("jalrerel_engine");
        SAAgentV2.connectedPeers.clear();
    }

    private SamsungWatchAccessory.ServiceConnection socket() {
        return ReflectionHelpers.getField(samsungClient, "client");
    }

    @Test
    public void connectReportsConnected() {
        connection.connect(activity);
        assertEquals(List.of(ConnectState.CONNECTED), states);
        assertEquals("peer-7", socket().getConnectedPeerAgent().getPeerId());
    }

    @Test
    public void unsupportedDevicesAreNotAvailable() {
        ShadowBuild.setManufacturer("Google");
        connection.connect(activity);
        // A maker other than "samsung" gives NOT_AVAILABLE and releases the agent.
        assertEquals(List.of(ConnectState.NOT_AVAILABLE), states);
        assertTrue(agent.isReleased());

        ShadowBuild.setManufacturer("samsung");
        // Supported maker but no service package gives NOT_AVAILABLE too, checked on a fresh agent
        // from another activity, which this failure leaves unreleased.
        shadowOf(activity.getPackageManager()).deletePackage(SA.SERVICE_PACKAGE);
        SamsungWatchAccessory kept = ReflectionHelpers.getField(
                Robolectric.buildActivity(MainActivity.class).setup().get(), "accessoryConsumer");
        new SamsungWatchConnectionClient(kept, this).connect(activity);
        assertEquals(List.of(ConnectState.NOT_AVAILABLE, ConnectState.NOT_AVAILABLE), states);
        assertFalse(kept.isReleased());
    }

    @Test
    public void peerSearchAndConnectionResultsGiveConnectStates() {
        // Traced: no peers gives DISCONNECTED; SERVICE_NOT_FOUND gives NOT_AVAILABLE; the unknown
        // -1 gives DISCONNECTED; then connect gives CONNECTED, the repeat connect (ALREADY_EXIST)
        // CONNECTED, DUPLICATE_REQUEST CONNECTED, and NO_RESPONSE DISCONNECTED.
        SAAgentV2.connectedPeers.clear();
        connection.connect(activity);
        agent.onFindPeerAgentsResponse(null, SAAgentV2.FINDPEER_SERVICE_NOT_FOUND);
        agent.onFindPeerAgentsResponse(null, -1);
        SAAgentV2.connectedPeers.add(peer);
        connection.connect(activity);
        connection.connect(activity);
        agent.onServiceConnectionResponse(peer, socket(), SAAgentV2.CONNECTION_DUPLICATE_REQUEST);
        agent.onServiceConnectionResponse(peer, null, SAAgentV2.CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE);
        assertEquals(List.of(ConnectState.DISCONNECTED, ConnectState.NOT_AVAILABLE, ConnectState.DISCONNECTED,
                ConnectState.CONNECTED, ConnectState.CONNECTED, ConnectState.CONNECTED, ConnectState.DISCONNECTED),
                states);
    }

    @Test
    public void sendMessageWritesJsonOnChannel110() throws Exception {
        // Before any connect a send is dropped with neither a message nor an error, unlike the
        // send after disconnect at 485.
        connection.sendMessage(new HashMap<>(Map.of("speed", 120)));
        assertTrue(messages.isEmpty() && errors.isEmpty());

        connection.connect(activity);
        connection.sendMessage(new HashMap<>(Map.of("speed", 120, "distance", 200, "carry", 180)));
        // The map is written as JSON text on channel 110; sent is keyed by channel.
        JSONObject sent = new JSONObject(new String(socket().sent.get(110).get(0)));
        assertEquals(120, sent.getInt("speed"));
        assertEquals(200, sent.getInt("distance"));
        assertEquals(180, sent.getInt("carry"));
        // Each write is followed by a SUCCESS message whose RESULT is "Samsung " plus the peer id.
        assertEquals(List.of(Map.of("MESSAGE", "SUCCESS", "RESULT", "Samsung peer-7")), messages);
    }

    @Test
    public void receivedJsonBecomesMessages() {
        connection.connect(activity);
        // An object becomes one message, with 150.7 given as the int 150 (the fraction cut, not
        // rounded).
        socket().onReceive(110, "{\"target\": 150.7, \"club\": \"7i\"}".getBytes());
        // An array becomes one message per element, and the unparsable text none: 1 + 2 + 0 = 3
        // messages.
        socket().onReceive(110, "[{\"MESSAGE\": \"START\"}, {\"GRAVITY\": [1.0]}]".getBytes());
        socket().onReceive(110, "not json".getBytes());
        assertEquals(3, messages.size());
        assertEquals(Map.of("target", 150, "club", "7i"), messages.get(0));
        assertEquals(Map.of("MESSAGE", "START"), messages.get(1));
        // Nested JSON arrays become Lists of Doubles.
        assertEquals(Map.of("GRAVITY", List.of(1.0)), messages.get(2));
    }

    @Test
    public void peerRequestIsAcceptedOnlyForTheAgentsProfile() {
        connection.connect(activity);
        SAPeerAgent other = new SAPeerAgent("peer-8", SamsungWatchAccessory.TAG);
        SAPeerAgent matching = new SAPeerAgent("peer-9", "2.0");
        SAAgentV2.connectedPeers.add(other);
        SAAgentV2.connectedPeers.add(matching);
        // This peer is refused, so the socket stays on peer-7; the peer at 469 is accepted and the
        // socket moves to peer-9.
        agent.onServiceConnectionRequested(other);
        assertEquals("peer-7", socket().getConnectedPeerAgent().getPeerId());
        agent.onServiceConnectionRequested(matching);
        assertEquals("peer-9", socket().getConnectedPeerAgent().getPeerId());
    }

    @Test
    public void lostConnectionAndDisconnectCloseTheSocket() {
        connection.connect(activity);
        SamsungWatchAccessory.ServiceConnection socket = socket();
        // A lost connection closes the socket and reports DISCONNECTED.
        socket.onServiceConnectionLost(0);
        assertFalse(socket.isConnected());
        assertEquals(List.of(ConnectState.CONNECTED, ConnectState.DISCONNECTED), states);

        connection.connect(activity);
        // Disconnect closes the reconnected socket and reports DISCONNECTED as the fourth state,
        // after the reconnect's CONNECTED.
        connection.disconnect();
        assertFalse(socket().isConnected());
        assertEquals(ConnectState.DISCONNECTED, states.get(3));
        // A send after disconnect gives "Connection error", unlike the silent drop before any
        // connect.
        connection.sendMessage(new HashMap<>(Map.of("speed", 120)));
        assertEquals(List.of("Connection error"), errors);
    }
}
