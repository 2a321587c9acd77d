// Stand-in for media3 transformer's AssetLoader: loads one sequence item once started.
package export;

public interface AssetLoader {
    void start();

    void release();
}
