// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask. No Alipay app or cashier page can be
// reached here, so every payment ends unpaid: the result map the SDK returns when the user leaves
// the cashier without paying (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** The cashier would be shown over activity; here none opens. */
    public PayTask(Activity activity) {
    }

    /** Runs the payment of orderInfo and blocks until it ends; call off the UI thread. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
