// Stand-in for kotlinx.coroutines.Job.Key under an obfuscated name: b is the one key a Job is
// stored under in a coroutine context.
package mb;

public final class q_2 implements ua.f_2 {
    public static final q_2 b = new q_2();

    private q_2() {}
}
