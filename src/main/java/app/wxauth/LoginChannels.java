package app.wxauth;

import io.flutter.plugin.common.MethodChannel;

import com.fendalin.client.ObjectFactory;

import kotlin.Lazy;
import kotlin.LazyKt;

import stream.StreamHandler;

public final class LoginChannels {
    public final MethodChannel messenger;
    public final Lazy tokenChannel;
    public final Lazy eventChannel;

    /**
     * The stream handler receives this before eventChannel is assigned, so eventChannel is still
     * null then.
     */
    public LoginChannels(MethodChannel channel) {
        messenger = channel;
        this.tokenChannel = LazyKt.lazy(new ObjectFactory(3));
        this.eventChannel = LazyKt.lazy(new StreamHandler(this, 3));
    }
}
