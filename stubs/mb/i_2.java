// Stand-in for kotlinx.coroutines.ChildHandle under an obfuscated name: the link from a job to
// its parent job.
package mb;

public interface i_2 {
    n0 getParent();
}
