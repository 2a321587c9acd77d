// Stand-in for the Aliyun phone-number auth SDK's PhoneNumberAuthHelper (one-tap carrier login).
// This machine has no carrier network: like the real SDK's environment check, getLoginToken fails
// through TokenResultListener.onTokenFailed with the SDK's result JSON, 600007 when the SIM state
// is not ready, otherwise 600008 (no cellular data network), as no carrier network can be reached
// from here whatever the emulated telephony reports. The auth page is never shown, so no page
// click is ever reported.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneNumberAuthHelper {
    private static PhoneNumberAuthHelper instance;

    private final PnsReporter reporter = new PnsReporter();
    private volatile TokenResultListener listener;
    private volatile String sdkInfo;
    private volatile AuthUIConfig uiConfig;
    private volatile AuthUIControlClickListener clickListener;
    private volatile boolean protocolChecked;
    private volatile boolean checkedScopeExpanded;
    private volatile boolean dayLight;

    private PhoneNumberAuthHelper() {}

    /** One helper per process, as in the SDK; each call replaces the result listener. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        clickListener = listener;
    }

    public void setProtocolChecked(boolean checked) {
        protocolChecked = checked;
    }

    public void expandAuthPageCheckedScope(boolean expand) {
        checkedScopeExpanded = expand;
    }

    public void setAuthPageUseDayLight(boolean useDayLight) {
        dayLight = useDayLight;
    }

    /** The result arrives on a worker thread, as the SDK delivers it. */
    public void getLoginToken(Context context, int timeoutMs) {
        TokenResultListener target = listener;
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            String code;
            String msg;
            TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
                code = "600007";
                msg = "未检测到sim卡";
            } else {
                code = "600008";
                msg = "移动数据网络未开启";
            }
            try {
                target.onTokenFailed(new JSONObject().put("code", code).put("msg", msg).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, "pns-login-token").start();
    }

    /** No auth page or loading dialog is open in this stand-in: nothing to hide. */
    public void hideLoginLoading() {
    }

    /** No auth page is open in this stand-in: nothing to close. */
    public void quitLoginPage() {
    }
}
