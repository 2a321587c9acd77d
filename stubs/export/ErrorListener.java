// Stand-in for media3 transformer's asset loader error listener: told of an export failure.
package export;

public interface ErrorListener {
    void onError(ExportException error);
}
