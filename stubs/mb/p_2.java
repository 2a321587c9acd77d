// Stand-in for a kotlinx.coroutines context element type under an obfuscated name, picked out of
// a coroutine context's elements by type.
package mb;

public interface p_2 extends ua.e_2 {
}
