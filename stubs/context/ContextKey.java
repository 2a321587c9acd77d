// Stand-in for kotlin.coroutines.CoroutineContext.Key; KEY is the key of the continuation
// interceptor (kotlin.coroutines.ContinuationInterceptor.Key).
package context;

public class ContextKey {
    public static final ContextKey KEY = new ContextKey();
}
