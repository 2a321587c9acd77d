// Stand-in for kotlin.coroutines.CoroutineContext: an indexed set of Elements, one per key.
// plus folds the added elements in with the stdlib's own lambda (BinaryFunction kind 9), which
// keeps the interceptor last.
package context;

import com.fendalin.client.BinaryFunction;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {
    Element get(ContextKey key);

    Object fold(Object initial, Function2 operation);

    CoroutineContext minusKey(ContextKey key);

    default CoroutineContext plus(CoroutineContext context) {
        return context == EmptyCoroutineContext.INSTANCE ? this : (CoroutineContext) context.fold(this, new BinaryFunction(9));
    }
}
