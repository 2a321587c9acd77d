// Stand-in for the Flutter loader's asset lookup (FlutterLoader.getLookupKeyForAsset): maps an asset
// path to its place inside the APK's assets, under the flutter_assets folder.
package paths;

import java.io.File;

public class PathResolver {
    private final String assetsDir;

    public PathResolver() {
        this("flutter_assets");
    }

    public PathResolver(String assetsDir) {
        this.assetsDir = assetsDir;
    }

    public String resolve(String asset) {
        return assetsDir + File.separator + asset;
    }
}
