// Stand-in for the Alipay SDK's com.alipay.sdk.app.AlipayApi: registerApp records the app id.
package com.alipay.sdk.app;

import android.content.Context;

public class AlipayApi {
    /** The app id of the last registerApp call (null before any). */
    public static volatile String registeredAppId;

    public static void registerApp(Context context, String appId) {
        registeredAppId = appId;
    }
}
