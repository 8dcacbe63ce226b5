package com.jalrerel.swingspeedradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.Wearable;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String METHOD_CHANNEL = "com.watchit.golf.host/method_channel";

    @After
    public void tearDown() {
        FlutterEngineCache.getInstance().remove("jalrerel_engine");
        Wearable.reset();
    }

    @Test
    public void startCachesEngineStartsFlutterAndGetsSamsungAgent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        FlutterEngine engine = FlutterEngineCache.getInstance().get("jalrerel_engine");
        assertTrue(engine.getDartExecutor().isExecutingDart());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlutterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("jalrerel_engine", started.getStringExtra(FlutterActivity.EXTRA_CACHED_ENGINE_ID));
        DartExecutor.Reply reply = engine.getDartExecutor().invokeMethod(METHOD_CHANNEL, "checkWatchConnection", Map.of());
        assertEquals("No watch client", reply.errors.get(0));
        assertNotNull(ReflectionHelpers.getField(activity, "accessoryConsumer"));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(engine, ReflectionHelpers.getField(second, "flutterEngine"));
    }
}
