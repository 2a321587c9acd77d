package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: rally statistics and their PDF through the media channel. */
@RunWith(RobolectricTestRunner.class)
public class RallyStatisticsTest {
    private static final String MEDIA = "yu_jian/media";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void statisticsAndPdf() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        String jsonUri = RallyMontageTest.savedAnalysis(app.activity, new File(folder.getRoot(), "match.mp4"));
        System.out.println("LOAD " + app.call(MEDIA, "loadRallyStatistics", Map.of("jsonUri", jsonUri)).line);
        System.out.println("SAVE " + app.call(MEDIA, "rallyStatisticsPdf", Map.of("jsonUri", jsonUri, "action", "save", "sortKey", "duration", "descending", true)).line);
        System.out.println("SHARE " + app.call(MEDIA, "rallyStatisticsPdf", Map.of("jsonUri", jsonUri, "action", "share", "sortKey", "duration", "descending", true)).line);
        app.idle(100);
        System.out.println("INTENT " + org.robolectric.Shadows.shadowOf(app.activity.getApplication()).getNextStartedActivity());
    }
}
