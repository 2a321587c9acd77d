/*
 * Drives installApk on the update channel: the package is copied into a cache folder and handed to
 * the installer through the FileProvider. Bad paths and unknown methods are checked as well.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: installApk copies the package into the update cache and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String UPDATE = "com.fendalin.client/native_update";

    @Test
    public void installApkHandsTheCopyToTheInstaller() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        // ':' and '?' in the name each become '-', giving 'a-b-.apk' both in the cache copy and in
        // the provider's 'updates' path.
        File apk = new File(app.activity.getFilesDir(), "a:b?.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        assertNull(app.call(UPDATE, "installApk", Map.of("path", apk.getPath())).errorCode);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        Uri uri = intent.getData();
        assertEquals("content://com.fendalin.client.fileprovider/updates/a-b-.apk", uri.toString());
        assertTrue(new File(app.activity.getCacheDir(), "ai_yujian_updates/a-b-.apk").isFile());
        // The installer can read the URI only with this grant flag.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkRefusesABlankOrMissingPath() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        Map<String, Object> blank = new HashMap<>();
        blank.put("path", " ");
        // A path of only a space counts as blank and is refused, like a file that does not exist.
        assertEquals("INSTALL_APK_ERROR", app.call(UPDATE, "installApk", blank).errorCode);
        assertEquals("INSTALL_APK_ERROR", app.call(UPDATE, "installApk", Map.of("path", "/nonexistent.apk")).errorCode);
        assertTrue(app.call(UPDATE, "other", null).notImplemented);
    }
}
