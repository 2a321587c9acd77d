// Stand-in for kotlin.coroutines.CoroutineContext.Element: a context holding only itself.
package context;

import kotlin.jvm.functions.Function2;

public interface Element extends CoroutineContext {
    ContextKey getKey();

    @Override
    default Element get(ContextKey key) {
        return getKey() == key ? this : null;
    }

    @Override
    default Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    default CoroutineContext minusKey(ContextKey key) {
        return getKey() == key ? EmptyCoroutineContext.INSTANCE : this;
    }
}
