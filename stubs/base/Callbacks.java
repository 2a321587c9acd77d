// Stand-in for androidx.emoji2's MetadataRepoLoaderCallback, with TraceCompat's label truncation.
package base;

public abstract class Callbacks {
    public abstract void onLoaded(androidx.appcompat.view.g_2 metadata);

    public abstract void onFailed(Throwable error);

    /** Trace section names are limited to 127 characters. */
    public static String truncateLabel(String label) {
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}
