// Stand-in for Flutter's io.flutter.embedding.engine.FlutterJNI, of which the code calls only the
// image-decoder header callback (obfuscated `b`, the engine's nativeImageHeaderCallback).
package io.flutter.embedding.engine;

public class FlutterJNI {
    /**
     * Tells the engine's image decoder at {@code imageDecoderPtr} the decoded image's size. The
     * stand-in runs no engine and owns no native decoder, so there is nothing to inform.
     */
    public static void b(long imageDecoderPtr, int width, int height) {
    }
}
