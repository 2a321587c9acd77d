// Stand-in for kotlin.coroutines.CoroutineContext as the obfuscated coroutine code (ua.e_2,
// ua.f_2, qb.h) sees it: n(key) is get(key), the element stored under key or null.
package ua;

public interface CoroutineContext {
    e_2 n(f_2 key);
}
