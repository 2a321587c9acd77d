/*
 * Relays the three WeChat QR-code login events to the Flutter method channel, one method name per
 * event, each as a map with an errCode entry.
 */
package app.wxauth;

import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Collections;

/**
 * Forwards each OAuth callback to the channel with a null result callback, so replies are
 * ignored.
 */
public final class WxAuthListener implements OAuthListener {
    public final LoginChannels channels;

    public WxAuthListener(LoginChannels channels) {
        this.channels = channels;
    }

    @Override
    public void onAuthGotQrcode(String qrcodeImgUrl, byte[] imgBuf) {
        // errCode is always 0 here. The QR image goes as raw bytes, and the URL is not sent.
        channels.channel.invokeMethod("onAuthGotQRCode", MapsKt.mapOf(new Pair[] {
                new Pair("errCode", 0),
                new Pair("qrCode", imgBuf)
        }), null);
    }

    @Override
    public void onQrcodeScanned() {
        // singletonMap gives an immutable map with one entry.
        channels.channel.invokeMethod("onQRCodeScanned", Collections.singletonMap("errCode", 0), null);
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        // Only this event carries a real error code, taken from OAuthErrCode.getCode(), along with
        // the auth code.
        channels.channel.invokeMethod("onAuthByQRCodeFinished", MapsKt.mapOf(new Pair[] {
                new Pair("errCode", errCode.getCode()),
                new Pair("authCode", authCode)
        }), null);
    }
}
