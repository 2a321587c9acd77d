// Stand-in for kotlin.coroutines.Continuation: the suspended caller a job resumes.
package jobs;

public interface Continuation {
}
