/*
 * Drives preferences, live analysis settings and the keep-screen-on flag through the media
 * channel, each in a fresh Session. Reads check defaults and round trips after writes. Bad input
 * must answer with an error code.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: preferences, live analysis settings and the screen through the media channel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String MEDIA = "yu_jian/media";

    @Test
    public void boolPreferenceRoundTripsAndNeedsAKey() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        // An unset key reads as false.
        assertEquals(false, app.call(MEDIA, "getBoolPreference", Map.of("key", "k")).value);
        assertNull(app.call(MEDIA, "setBoolPreference", Map.of("key", "k", "value", true)).errorCode);
        assertEquals(true, app.call(MEDIA, "getBoolPreference", Map.of("key", "k")).value);
        // A call without a key answers the error code 'error', and an unknown method is reported
        // as not implemented.
        assertEquals("error", app.call(MEDIA, "getBoolPreference", Map.of()).errorCode);
        assertTrue(app.call(MEDIA, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void liveAnalysisSettingsAcceptOnlyListedValues() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        assertEquals(Map.of("motionIntervalSeconds", 0, "offlineBatchSize", 4, "recordingHeight", 720),
            app.call(MEDIA, "getLiveAnalysisSettings", null).value);
        // Batch 2 and height 1080 are accepted below, so 20 seconds is the rejected value here.
        assertEquals("INVALID_SETTINGS", app.call(MEDIA, "setLiveAnalysisSettings",
            Map.of("motionIntervalSeconds", 20, "offlineBatchSize", 2, "recordingHeight", 1080)).errorCode);
        // A map with only the batch size is refused, whether because keys are missing or because 3
        // is not listed.
        assertEquals("INVALID_SETTINGS", app.call(MEDIA, "setLiveAnalysisSettings",
            Map.of("offlineBatchSize", 3)).errorCode);
        assertNull(app.call(MEDIA, "setLiveAnalysisSettings",
            Map.of("motionIntervalSeconds", 30, "offlineBatchSize", 2, "recordingHeight", 1080)).errorCode);
        assertEquals(Map.of("motionIntervalSeconds", 30, "offlineBatchSize", 2, "recordingHeight", 1080),
            app.call(MEDIA, "getLiveAnalysisSettings", null).value);
    }

    @Test
    public void keepScreenOnFollowsTheWorkflowKey() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        app.call(MEDIA, "setKeepScreenOn", Map.of("keepScreenOn", true));
        // The flag is set on the main looper, so it is idled before reading the window; masking
        // compares only that one flag.
        app.idle(50);
        assertEquals(flags, app.activity.getWindow().getAttributes().flags & flags);
        app.call(MEDIA, "setKeepScreenOn", Map.of("keepScreenOn", false));
        app.idle(50);
        assertEquals(0, app.activity.getWindow().getAttributes().flags & flags);
    }
}
