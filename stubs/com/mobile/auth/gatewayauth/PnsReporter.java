// Stand-in for the Aliyun phone-number auth SDK's PnsReporter: its log switch.
package com.mobile.auth.gatewayauth;

public final class PnsReporter {
    private volatile boolean loggerEnabled = true;

    public void setLoggerEnable(boolean enable) {
        loggerEnabled = enable;
    }
}
