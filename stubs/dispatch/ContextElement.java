// Stand-in for kotlin.coroutines.ContinuationInterceptor: the context element stored under
// context.ContextKey.KEY.
package dispatch;

import context.ContextKey;
import context.Element;

public interface ContextElement extends Element {
    @Override
    default ContextKey getKey() {
        return ContextKey.KEY;
    }
}
