/*
 * Drives a fresh session's media channel to check how back cameras are reported: the candidate
 * list, the field of view and zoom derived for camera 0, the one-line info string, and the
 * diagnostic map. It then calls MainActivityKt's per-device rules directly with device names and
 * camera ids.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the back cameras the host offers, with MainActivity's field-of-view and zoom rules. */
@RunWith(RobolectricTestRunner.class)
public class CameraInfoTest {
    private static final String MEDIA = "yu_jian/media";

    @Test
    public void backCamerasAreDescribed() throws Exception {
        YuJianStart.Session app = new YuJianStart.Session();
        // getBackCameraCandidates returns a list of maps, one per camera, keyed by id; two are
        // expected in this environment.
        List<?> candidates = (List<?>) app.call(MEDIA, "getBackCameraCandidates", null).value;
        assertEquals(2, candidates.size());
        // Camera 0 is found by its id, not by its position, so the order of the list does not
        // matter.
        Map<?, ?> main = (Map<?, ?>) candidates.stream().filter(c -> "0".equals(((Map<?, ?>) c).get("id"))).findFirst().get();
        // 2·atan(6.4 / (2·5.4·1)) in degrees.
        assertEquals(61.3, (Double) main.get("fov"), 0.1);
        assertEquals(10.0, (Double) main.get("maxZoom"), 1e-9);
        String info = (String) app.call(MEDIA, "getBackCameraInfo", null).value;
        // The info string opens with camera 0, showing focal length and zoom to two decimals and
        // fov to one; further cameras are joined with " | ".
        assertTrue(info, info.startsWith("id=0 focal=5.40 fov=61.3deg zoom=1.00-10.00"));
        assertTrue(info, info.contains(" | id=2 "));
        Map<?, ?> diagnostic = (Map<?, ?>) app.call(MEDIA, "getCameraDiagnosticInfo", null).value;
        // The diagnostic map reports the SDK level of the test environment, expected here as 35,
        // and repeats both candidates.
        assertEquals(35, diagnostic.get("androidSdk"));
        assertEquals(2, ((List<?>) diagnostic.get("candidates")).size());
    }

    @Test
    public void deviceSpecificCameraRules() {
        assertEquals(Set.of("2", "3"), MainActivityKt.extraBackCameraIds("zorn"));
        assertEquals(Set.of("2"), MainActivityKt.extraBackCameraIds("peridot"));
        // Device names are matched case-sensitively, so "Peridot" gets no extra ids while
        // "peridot" gets camera 2.
        assertEquals(Set.of(), MainActivityKt.extraBackCameraIds("Peridot"));
        // On peridot, camera 2 shows a display zoom of 0.6 for a raw zoom of 1, while camera 0
        // passes 0.8 through unchanged.
        assertEquals(0.6, MainActivityKt.androidCameraDisplayZoom("peridot", "2", 1f), 1e-9);
        assertEquals(0.8, MainActivityKt.androidCameraDisplayZoom("peridot", "0", 0.8f), 1e-6);
    }
}
