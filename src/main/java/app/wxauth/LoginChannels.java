package app.wxauth;

import io.flutter.plugin.common.MethodChannel;

import com.fendalin.client.ObjectFactory;

import kotlin.Lazy;
import kotlin.LazyKt;

import stream.StreamHandler;

public final class LoginChannels {
    public final MethodChannel channel;
    public final Lazy diffDevOAuth;
    public final Lazy oauthListener;

    /**
     * The stream handler receives this before oauthListener is assigned, so oauthListener is still
     * null then.
     */
    public LoginChannels(MethodChannel channel) {
        this.channel = channel;
        this.diffDevOAuth = LazyKt.lazy(new ObjectFactory(3));
        this.oauthListener = LazyKt.lazy(new StreamHandler(this, 3));
    }
}
