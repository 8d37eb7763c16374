// Stand-in for Flutter's engine messenger (the engine is a host that no reachable registry serves):
// it holds the handlers that the plugins set on their channels, lets a host deliver calls and
// listens to them, and hands what the plugins send towards Dart to the host's listener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** Receives what the plugins send towards Dart: a method invoked on a channel, or an event. */
    public interface DartListener {
        void onMessage(String channel, String method, Object arguments);
    }

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final DartListener dart;

    public BinaryMessenger(DartListener dart) {
        this.dart = dart;
    }

    void send(String channel, String method, Object arguments) {
        // Passes values unencoded, unlike Flutter's codec-based channels.
        dart.onMessage(channel, method, arguments);
    }

    /** Delivers a call as the engine does; a channel without a handler answers not implemented. */
    public void deliver(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** Starts listening on an event channel; its events reach the listener as method "event". */
    public void listen(String channel, Object arguments) {
        streamHandlers.get(channel).onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                send(channel, "event", event);
            }

            @Override
            public void error(String code, String message, Object details) {
                // Drops the details, which Flutter's sink passes to Dart.
                send(channel, "error", code + ": " + message);
            }

            @Override
            public void endOfStream() {
                send(channel, "endOfStream", null);
            }
        });
    }
}
