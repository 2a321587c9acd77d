// Stand-in for kotlin.coroutines.CoroutineContext.Key under an obfuscated name: the identity a
// context element is stored and looked up by.
package ua;

public interface f_2 {
}
