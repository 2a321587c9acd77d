// Stand-in for the WeChat SDK's com.tencent.mm.opensdk.diffdev.IDiffDevOAuth, the QR-code login
// client; the code only obtains it.
package com.tencent.mm.opensdk.diffdev;

public interface IDiffDevOAuth {
}
