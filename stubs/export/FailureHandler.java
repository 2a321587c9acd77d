// Stand-in for media3 transformer's muxer failure listener: told the muxer failed.
package export;

public interface FailureHandler {
    void fail(ExportException error);
}
