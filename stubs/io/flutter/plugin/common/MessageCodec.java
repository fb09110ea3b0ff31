/*
 * Stand-in for Flutter's MessageCodec: messages pass here as Java objects, so it encodes nothing.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
