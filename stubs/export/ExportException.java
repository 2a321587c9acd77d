// Stand-in for media3 transformer's ExportException: an export failure with its error code.
package export;

public class ExportException extends Exception {
    public final int errorCode;
    public final int codecInfo;

    public ExportException(String message, Throwable cause, int errorCode, int codecInfo) {
        super(message, cause);
        this.errorCode = errorCode;
        this.codecInfo = codecInfo;
    }

    /** An unexpected runtime failure, under the given error code. */
    public static ExportException wrap(RuntimeException cause, int errorCode) {
        return new ExportException("Unexpected runtime error", cause, errorCode, 0);
    }
}
