// Stand-in for a posted unit of work (made-up name work.Job).
package work;

public interface Job {
    void execute();
}
