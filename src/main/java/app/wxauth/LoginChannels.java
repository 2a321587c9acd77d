package app.wxauth;

import channel.MethodChannel;

import com.fendalin.client.ObjectFactory;

import core.MessageChannel;

import stream.StreamHandler;

public final class LoginChannels {
    public final MethodChannel messenger;
    public final MessageChannel tokenChannel;
    public final MessageChannel eventChannel;

    /**
     * The stream handler receives this before eventChannel is assigned, so eventChannel is still
     * null then.
     */
    public LoginChannels(MethodChannel channel) {
        messenger = channel;
        this.tokenChannel = new MessageChannel(new ObjectFactory(3));
        this.eventChannel = new MessageChannel(new StreamHandler(this, 3));
    }
}
