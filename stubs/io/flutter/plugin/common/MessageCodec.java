// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec. Messages stay Java objects in
// the in-process messenger, so the stand-in codecs neither encode nor decode.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
