/*
 * Exercises the Alipay methods of the native_pay channel in a Robolectric session. A
 * whitespace-only orderInfo is refused with INVALID_ORDER. A well-formed order returns a result
 * map whose resultStatus is anything but "9000". The Alipay app reports not installed. Registering
 * an app id returns no error code.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: Alipay payment through the native_pay channel; the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String PAY = "com.fendalin.client/native_pay";

    @Test
    public void payAnswersUnpaidAndRefusesABlankOrder() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        // Two spaces count as blank, so the order is refused before any payment starts.
        assertEquals("INVALID_ORDER", app.call(PAY, "alipayPay", Map.of("orderInfo", "  ")).errorCode);
        Map<?, ?> paid = (Map<?, ?>) app.call(PAY, "alipayPay", Map.of("orderInfo", "app_id=1&biz_content={}", "showLoading", true)).value;
        // showLoading is passed along with the order; the test accepts any resultStatus except
        // "9000".
        assertNotEquals("9000", paid.get("resultStatus"));
        assertEquals(false, app.call(PAY, "isAlipayInstalled", null).value);
        assertNull(app.call(PAY, "registerAlipayApp", Map.of("appId", "2021000000000000")).errorCode);
    }
}
