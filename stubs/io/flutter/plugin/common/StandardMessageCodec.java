/*
 * Stand-in for Flutter's StandardMessageCodec: the Dart side hands over the codec's types
 * (Map, Integer, Double, String, Boolean, null) as they are.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
