// Stand-in for a "began" callback (made-up name listeners.BeginListener).
package listeners;

public interface BeginListener {
    void onBegin();
}
