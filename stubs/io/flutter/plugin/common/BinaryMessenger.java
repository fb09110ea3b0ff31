/*
 * Stand-in for Flutter's BinaryMessenger. Messages pass as Java objects, with no encoding: the
 * Dart side calls a channel's handler through send, and gets each call that Java makes to Dart,
 * with its channel's name, through dart, which it sets before any engine starts.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class BinaryMessenger {

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public static BiConsumer<String, MethodCall> dart = (channel, call) -> { };

    /**
     * A call from Dart; a channel with no handler answers notImplemented.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
