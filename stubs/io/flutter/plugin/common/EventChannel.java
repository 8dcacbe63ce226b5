// Stand-in for Flutter's EventChannel: the stream handler goes to the DartExecutor, which plays the
// Dart side that listens.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class EventChannel {

    private final DartExecutor messenger;
    private final String name;

    public EventChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streamHandlers.put(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
