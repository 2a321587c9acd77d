/*
 * Checks how the carrier auth channel answers getLoginToken. A blank key is refused at once, and a
 * second request made while one is pending is refused as busy. The pending request ends with error
 * 600008 because the test environment has no carrier network. Other methods are reported as not
 * implemented.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: one-tap carrier login; with no carrier network the sign-in stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
public class CarrierLoginTest {
    private static final String AUTH = "yu_jian/carrier_auth";

    @Test
    public void loginTokenFailsWithoutACarrierNetwork() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        assertEquals("SDK_SECRET_MISSING", app.call(AUTH, "getLoginToken", Map.of("sdkSecret", " ")).errorCode);
        // send starts the call without waiting for it, so this request is still pending when the
        // next call arrives.
        YuJianStart.Reply first = app.send(AUTH, "getLoginToken", Map.of("sdkSecret", "secret", "timeoutMs", 3000));
        assertEquals("AUTH_IN_PROGRESS", app.call(AUTH, "getLoginToken", Map.of("sdkSecret", "secret")).errorCode);
        // await lets the pending reply finish before its error code and message are read.
        app.await(first);
        assertEquals("600008", first.errorCode);
        assertTrue(first.errorMessage, first.errorMessage.contains("移动数据"));
        assertTrue(app.call(AUTH, "other", null).notImplemented);
    }
}
