// Stand-in for kotlinx.coroutines.internal.ScopeCoroutine under an obfuscated name: a job that
// only scopes its parent, so the flow check looks through it to the parent.
package rb;

public abstract class r_2 extends mb.v0_2 {
}
