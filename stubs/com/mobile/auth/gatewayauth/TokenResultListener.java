// Stand-in for the Aliyun phone-number auth SDK's TokenResultListener: receives the SDK's result
// JSON (a TokenRet) for a success or a failure.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
