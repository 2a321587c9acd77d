// Stand-in for kotlin.coroutines.CoroutineContext.Element under an obfuscated name: one entry of
// a coroutine context, found by its key.
package ua;

public interface e_2 {
    f_2 getKey();
}
