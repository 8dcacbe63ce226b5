// Stand-in for the Flutter embedding's DartExecutor: no Dart code runs here. It records the
// entrypoint and plays the Dart side of the channels made on it, which meet by name: a run calls the
// app's method handlers, listens on its event streams and reads each method that the app invoked.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor {

    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** Each method that the app invoked on Dart, in order. */
    public final List<MethodCall> invoked = new ArrayList<>();
    private DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        entrypoint = dartEntrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    /** Dart calls a method on a channel; the reply collects what the app's handler answers. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Dart listens on an event channel; the list gets each event. */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        streamHandlers.get(channel).onListen(null, events::add);
        return events;
    }

    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    /**
     * What Dart's call got back: no answer yet while both lists are empty and notImplemented is
     * false.
     */
    public static class Reply implements MethodChannel.Result {
        public final List<Object> successes = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        /** Set when the app does not handle the method. */
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            successes.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            errors.add(errorMessage);
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}
