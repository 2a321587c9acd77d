// Stand-in for the obfuscated androidx.appcompat.view.g_2. As the montage uses it, media3
// DefaultAssetLoaderFactory; the renderer stand-in (s3.p1_2) reads the clips itself, so the
// factory only has to exist. In app.util.TaskRunner it is also emoji2's MetadataRepo (a typeface
// with its emoji metadata) and the Flutter camera plugin's BasicMessageChannel (send is A).
package androidx.appcompat.view;

import android.content.Context;
import android.graphics.Typeface;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;

public class g_2 {
    public Typeface typeface;
    public ByteBuffer metadata;
    private BinaryMessenger messenger;
    private String channel;

    public g_2(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }

    public g_2(BinaryMessenger messenger, String channel, MessageCodec<?> codec, Object taskQueue, int flags) {
        this.messenger = messenger;
        this.channel = channel;
    }

    /** Sends message on the channel; the Dart side's reply goes to reply. */
    public void A(Object message, MethodChannel.Result reply) {
        messenger.invokeDart(channel, new MethodCall(channel, message), reply);
    }

    public g_2(Context context, s3.s_2 decoderFactory, f1.e0_2 clock, Object mediaSourceFactory) {
    }
}
