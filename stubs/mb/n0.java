// Stand-in for kotlinx.coroutines.Job under an obfuscated name: the context element of a running
// coroutine.
package mb;

public interface n0 extends ua.e_2 {
}
