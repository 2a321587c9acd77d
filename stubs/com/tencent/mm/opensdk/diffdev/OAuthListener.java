// Stand-in for the WeChat SDK's com.tencent.mm.opensdk.diffdev.OAuthListener: QR-code login events.
package com.tencent.mm.opensdk.diffdev;

public interface OAuthListener {
    void onAuthGotQrcode(String qrcodeImgUrl, byte[] imgBuf);

    void onQrcodeScanned();

    void onAuthFinish(OAuthErrCode errCode, String authCode);
}
