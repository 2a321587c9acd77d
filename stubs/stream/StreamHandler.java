// Stand-in for the lazy initializer the WeChat login plugin builds (made-up name): kind 3 makes the
// QR-code OAuth listener of a LoginChannels.
package stream;

import app.wxauth.LoginChannels;
import app.wxauth.WxAuthListener;

import kotlin.jvm.functions.Function0;

public final class StreamHandler implements Function0<Object> {
    public final Object target;
    public final int kind;

    public StreamHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 3) {
            return new WxAuthListener((LoginChannels) target);
        }
        throw new IllegalArgumentException("kind " + kind);
    }
}
