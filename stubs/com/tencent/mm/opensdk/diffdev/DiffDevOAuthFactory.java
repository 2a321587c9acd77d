// Stand-in for the WeChat SDK's com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory: hands out the
// one QR-code login client.
package com.tencent.mm.opensdk.diffdev;

public final class DiffDevOAuthFactory {
    private static IDiffDevOAuth instance;

    private DiffDevOAuthFactory() {
    }

    public static synchronized IDiffDevOAuth getDiffDevOAuth() {
        if (instance == null) {
            instance = new IDiffDevOAuth() {
            };
        }
        return instance;
    }
}
