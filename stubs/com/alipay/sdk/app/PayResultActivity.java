// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayResultActivity, the activity the SDK shows
// while a payment returns; the code only finishes it.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayResultActivity extends Activity {
}
