// Stand-in for kotlinx.coroutines.flow.internal.SafeCollector under an obfuscated name: e is the
// context the flow is collected in, which every emission's context is checked against.
package qb;

import ua.CoroutineContext;

public final class h {
    public final CoroutineContext e;

    public h(CoroutineContext collectContext) {
        this.e = collectContext;
    }
}
