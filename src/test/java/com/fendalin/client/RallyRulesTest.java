/*
 * Unit tests for the top-level functions that the montage and tracking calls use. montageSegments
 * and selectMontageSegments build and pick rally segments. rallyClipMatches and
 * serveHighlightLevel cover clips and the serve highlight. selectedTrackingRanges splits tracking
 * spans. TrackTrajectory.fromJson with TrajectoryFrames finds strokes and draws trails. The
 * RallyStatistics functions read counts, build statistics and reports, and merge strokes. Inputs
 * are built as JSON objects and MontageSegment values, and expected segments are compared with
 * equals.
 */
package com.fendalin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules J6 and J7 rest on: montage segments and selection, tracking ranges, strokes and statistics. */
@RunWith(RobolectricTestRunner.class)
public class RallyRulesTest {

    /**
     * The segment starts 1 s before the serve and ends 1 s after the end. afterTop goes in the
     * ninth position, and all other fields are fixed.
     */
    private static MontageSegment segment(double serve, double end, boolean confirmed, int afterTop) {
        return new MontageSegment(serve - 1, end + 1, serve, end, 1, 1, 0, 0, afterTop, 0, confirmed);
    }

    /**
     * A score entry for game 1 that starts at 0:0 and ends at top:bot.
     */
    private static JSONObject score(int top, int bot, String result) throws Exception {
        return new JSONObject().put("game", 1).put("result", result)
            .put("score_before", new JSONObject().put("top", 0).put("bot", 0))
            .put("score_after", new JSONObject().put("top", top).put("bot", bot));
    }

    @Test
    public void montageSegmentsOrderRalliesAndKeepThemApart() throws Exception {
        // The rallies are deliberately out of order and include two that both start at 10 s. The
        // rally at 21 s has no servePred of its own but matches the serve at 21 s with pred 4.
        JSONObject source = new JSONObject().put("durationSec", 31.0)
            .put("serves", new JSONArray().put(new JSONObject().put("timeSec", 21.0).put("pred", 4)))
            .put("rallies", new JSONArray()
                .put(new JSONObject().put("startSec", 10.0).put("endSec", 20.0).put("region", "top_rig"))
                .put(new JSONObject().put("startSec", 4.0).put("endSec", 8.0).put("servePred", 3))
                .put(new JSONObject().put("startSec", 21.0).put("endSec", 30.0))
                .put(new JSONObject().put("startSec", 10.0).put("endSec", 15.0)));
        List<String> owners = new ArrayList<>();
        // The scorer receives one zone per kept rally, in time order, and must return one score
        // entry for each.
        List<MontageSegment> segments = YuJianMontageKt.montageSegments(source, zones -> {
            owners.addAll(Arrays.asList(zones));
            try {
                return new JSONArray().put(score(0, 1, "bot")).put(score(1, 1, "top")).put(score(1, 1, "unconfirmed"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Three zones for four rallies: of the two starting at 10 s, only the 10-20 s one is kept.
        assertEquals(List.of("bot_lef", "top_rig", "bot_rig"), owners);
        // Lead-in 2 s and tail 1.5 s, cut where the neighbours' rallies are and at the video end.
        assertEquals(new MontageSegment(2, 8, 4, 8, 3, 1, 0, 0, 0, 1, true), segments.get(0));
        // Second segment: lead-in 10 - 2 = 8. It ends at 20, because the third segment's lead-in,
        // 21 - 2 = 19, would overlap the 10-20 s rally.
        assertEquals(new MontageSegment(8, 20, 10, 20, 2, 1, 0, 0, 1, 1, true), segments.get(1));
        // Third segment: it starts at 20 and would end at 30 + 1.5 = 31.5, but it is cut to the 31
        // s video length. The "unconfirmed" result makes confirmed false.
        assertEquals(new MontageSegment(20, 31, 21, 30, 4, 1, 0, 0, 1, 1, false), segments.get(2));

        // Indexes count from 1. The duplicate 3 is dropped and the result follows segment order,
        // not request order.
        assertEquals(List.of(segments.get(0), segments.get(2)), YuJianMontageKt.selectMontageSegments(segments, List.of(3, 1, 3)));
        // Index 4 is past the three segments, so selection throws.
        assertThrows(IllegalStateException.class, () -> YuJianMontageKt.selectMontageSegments(segments, List.of(4)));
        IllegalStateException mismatch = assertThrows(IllegalStateException.class,
            () -> YuJianMontageKt.montageSegments(source, zones -> new JSONArray()));
        assertEquals("计分结果与回合数量不一致", mismatch.getMessage());
        // The 4 s rally now ends at 3 s. The scorer returns one empty entry per zone so the count
        // matches, and the time check is what fails.
        source.getJSONArray("rallies").getJSONObject(1).put("endSec", 3.0);
        IllegalStateException reversed = assertThrows(IllegalStateException.class,
            () -> YuJianMontageKt.montageSegments(source, zones -> {
                JSONArray scores = new JSONArray();
                for (String zone : zones) scores.put(new JSONObject());
                return scores;
            }));
        assertEquals("回合时间无效", reversed.getMessage());
    }

    @Test
    public void clipsAndServeHighlightFollowTheRally() throws Exception {
        JSONObject rally = new JSONObject().put("startSec", 0.2).put("endSec", 5.0);
        JSONObject clip = new JSONObject().put("index", 1).put("uri", "content://media/1").put("startSec", 0.0).put("endSec", 5.3);
        // The clip matches with rally index 1 and a fourth argument equal to its 5.3 s end.
        assertTrue(YuJianMontageKt.rallyClipMatches(clip, rally, 1, 5.3));
        // The same clip fails when the fourth argument is 6.0 instead of 5.3.
        assertFalse(YuJianMontageKt.rallyClipMatches(clip, rally, 1, 6.0));
        assertFalse(YuJianMontageKt.rallyClipMatches(clip, rally, 2, 5.3));
        // A blank uri also fails the match.
        assertFalse(YuJianMontageKt.rallyClipMatches(clip.put("uri", " "), rally, 1, 5.3));
        // Three pulses in the two seconds before the serve: full at their start, lowest a sixth in;
        // from the serve the full level holds until the rally ends.
        assertEquals(16, YuJianMontageKt.serveHighlightLevel(8.0, 10.0, 20.0, 2));
        // 1/3 s into the window, a sixth of the two seconds, gives the lowest pulse level, 2.
        assertEquals(2, YuJianMontageKt.serveHighlightLevel(8.0 + 1.0 / 3, 10.0, 20.0, 2));
        assertEquals(16, YuJianMontageKt.serveHighlightLevel(12.0, 10.0, 20.0, 2));
        // At the rally's end (20 s), and 0.1 s before the window opens, the level is 0.
        assertEquals(0, YuJianMontageKt.serveHighlightLevel(20.0, 10.0, 20.0, 2));
        assertEquals(0, YuJianMontageKt.serveHighlightLevel(7.9, 10.0, 20.0, 2));
        // With the last argument 0 there is no highlight at all.
        assertEquals(0, YuJianMontageKt.serveHighlightLevel(8.0, 10.0, 20.0, 0));
    }

    @Test
    public void trackingRangesSplitAtRallyEdges() {
        // The 10-30 s span splits at the edge 15 into 10-15 and 15-30, each given as four numbers.
        // The edge at 40 lies outside the span and splits nothing.
        assertEquals(List.of(10.0, 15.0, 0.0, 15.0, 15.0, 30.0, 15.0, 35.0),
            SelectedRallyTrackingKt.selectedTrackingRanges(10, 30, List.of(15.0, 40.0), 60));
        // Edges on the span's own bounds (30 and 10) leave one undivided group.
        assertEquals(List.of(10.0, 30.0, 10.0, 30.0),
            SelectedRallyTrackingKt.selectedTrackingRanges(10, 30, List.of(30.0, 10.0), 60));
        // An end of 61 past the 60 s length throws.
        assertThrows(IllegalArgumentException.class,
            () -> SelectedRallyTrackingKt.selectedTrackingRanges(10, 61, List.of(), 60));
    }

    /** A ball flying right at 10 px a frame (20 at render size) from the serve (frame 25), turned back at frame 60. */
    private static JSONObject turningBall() throws Exception {
        JSONArray points = new JSONArray();
        for (int frame = 0; frame < 125; frame++) {
            // At frame 60 x is 20 + 35 * 10 = 370, and it then falls 10 px a frame, e.g. 220 at
            // frame 75.
            double x = frame <= 60 ? 20 + (frame - 25) * 10 : 370 - (frame - 60) * 10;
            points.put(new JSONObject().put("frame", frame).put("timeSec", frame / 25.0)
                .put("visible", frame >= 22 && frame <= 103).put("x", x).put("y", 100));
        }
        return new JSONObject().put("points", points).put("totalFrames", 125).put("width", 512).put("height", 288);
    }

    @Test
    public void strokesAreFoundAtTheServeAndTheTurn() throws Exception {
        // One rally with its serve at 1 s, which is frame 25 at 25 fps, and its end at 4 s, frame
        // 100.
        List<MontageSegment> rallies = List.of(new MontageSegment(0, 5, 1, 4, 1, 1, 0, 0, 0, 0, false));
        // The 1024 x 576 render size is twice the 512 x 288 track, so positions double.
        StrokeTrack track = TrackTrajectory.INSTANCE.fromJson(turningBall(), rallies, 25, 1024, 576);
        List<Integer> strokes = track.getStrokeFramesByRally().get(0);
        assertEquals(strokes.toString(), 2, strokes.size());
        assertEquals(25, (int) strokes.get(0));
        // The turn at frame 60 may be detected anywhere from frame 55 to 62.
        assertTrue(strokes.toString(), strokes.get(1) >= 55 && strokes.get(1) <= 62);
        // Frame 75 falls in the second stroke, and frame 110 is past the rally's end at frame 100.
        assertEquals(2, track.getStrokeIndex()[75]);
        assertEquals(0, track.getStrokeIndex()[110]);
        // The trail at 3 s (frame 75): the 8 latest points, newest first, in the second stroke's colour.
        TrajectoryFrames frames = new TrajectoryFrames(rallies, track, 25, 1024, 576, 512, 288);
        // 3,000,000 microseconds is 3 s, frame 75.
        List<RenderPoint> trail = frames.pointsAt(3_000_000L);
        assertEquals(8, trail.size());
        // Newest point: x 220 doubled to 440 and y 100 doubled to 200, drawn in the second
        // stroke's colour.
        assertEquals(new RenderPoint(true, 440f, 200f, 0xffff8000, false), trail.get(0));
        // The eighth point is frame 68: 370 - 80 = 290, doubled to 580.
        assertEquals(580f, trail.get(7).getX(), 0f);
        // 0.5 s comes before the serve, so nothing is drawn.
        assertTrue(frames.pointsAt(500_000L).isEmpty());
        // Too few visible frames leave only the serve.
        JSONObject hidden = turningBall();
        // Only frames 30-36 are visible, seven in all, too few to find any stroke past the serve.
        for (int i = 0; i < 125; i++) hidden.getJSONArray("points").getJSONObject(i).put("visible", i >= 30 && i < 37);
        assertEquals(List.of(List.of(25)), TrackTrajectory.INSTANCE.fromJson(hidden, rallies, 25, 1024, 576).getStrokeFramesByRally());
    }

    @Test
    public void statisticsCountStrokesOnlyWhenEveryRallyHasThem() throws Exception {
        JSONObject stored = new JSONObject().put("strokes", new JSONArray()
            .put(new JSONObject().put("rallyIndex", 2).put("strokeCount", 4))
            .put(new JSONObject().put("strokeCount", 9))
            .put(new JSONObject().put("rallyIndex", 7).put("strokeCount", 1))
            .put(new JSONObject().put("rallyIndex", 2).put("strokeCount", 5))
            .put(new JSONObject().put("rallyIndex", 3).put("strokeCount", JSONObject.NULL)));
        // Rally 1 has no entry and stays null. An entry without rallyIndex and index 7, beyond the
        // 3 rallies, are ignored. The second index-2 entry (5) replaces the first (4), and a JSON
        // null count stays null.
        List<Integer> counts = RallyStatisticsKt.strokeCountsFromStored(stored, 3);
        assertEquals(Arrays.asList(null, 5, null), counts);
        // The second segment ends at 9, before its serve at 10, and the third is unconfirmed.
        List<MontageSegment> segments = List.of(segment(1, 6.5, true, 3), segment(10, 9, true, 4), segment(20, 24, false, 9));
        JSONObject statistics = RallyStatisticsKt.buildRallyStatistics(segments, counts);
        JSONArray rows = statistics.getJSONArray("rows");
        // The negative duration 9 - 10 is clamped to 0.
        assertEquals(0.0, rows.getJSONObject(1).getDouble("durationSec"), 0);
        assertTrue(rows.getJSONObject(0).isNull("strokeCount"));
        JSONObject summary = statistics.getJSONObject("summary");
        // Durations run from serve to end: 6.5 - 1 = 5.5, plus 0, plus 24 - 20 = 4, gives 9.5.
        assertEquals(9.5, summary.getDouble("effectiveDurationSec"), 1e-9);
        assertEquals(1, summary.getInt("knownStrokeRallyCount"));
        // With counts missing for rallies 1 and 3, no total is given; only the one known rally is
        // counted.
        assertTrue(summary.isNull("totalStrokeCount"));
        // finalTopScore is 4, the second segment's afterTop, not the unconfirmed third's 9.
        assertEquals(4, summary.getInt("finalTopScore"));
        // With every count known, the total is 3 + 4 + 5 = 12.
        assertEquals(12, RallyStatisticsKt.buildRallyStatistics(segments, List.of(3, 4, 5)).getJSONObject("summary").getInt("totalStrokeCount"));
        // With a count missing, the report bands every rally by its duration: 6.5 s is medium though 12 strokes would be high;
        // a row without a duration counts as 0 s.
        JSONObject mixed = new JSONObject().put("rows", new JSONArray()
            .put(new JSONObject().put("durationSec", 6.5).put("strokeCount", 12)).put(new JSONObject().put("durationSec", 3)).put(new JSONObject()));
        JSONObject report = RallyStatisticsKt.buildBasicMatchReport(mixed, new JSONArray());
        assertEquals("duration", report.getJSONObject("intensity").getString("basis"));
        assertEquals("medium", report.getJSONArray("rallies").getJSONObject(0).getString("intensity"));
        // The three rows give 6.5 + 3 + 0 = 9.5 s.
        assertEquals(9.5, report.getJSONObject("summary").getDouble("effectiveDurationSec"), 1e-9);

        // Stored entries for rallies 2 and 3 are replaced. The entry without an index and the
        // index-7 entry are kept in their order, and the new entries follow in the order given.
        JSONArray merged = RallyStatisticsKt.mergeRallyStrokes(stored, List.of(2, 3), List.of(List.of(10, 20), List.of()));
        assertEquals(4, merged.length());
        assertEquals(9, merged.getJSONObject(0).getInt("strokeCount"));
        assertEquals(7, merged.getJSONObject(1).getInt("rallyIndex"));
        // The new entry holds the frames and a count equal to their number, 2.
        assertEquals("{\"rallyIndex\":2,\"strokeCount\":2,\"strokeFrames\":[10,20]}", merged.getJSONObject(2).toString());
        // An empty frame list gives strokeCount 0.
        assertEquals(0, merged.getJSONObject(3).getInt("strokeCount"));
        // One rally index with no frame list is a length mismatch, so the merge throws.
        assertThrows(IllegalArgumentException.class, () -> RallyStatisticsKt.mergeRallyStrokes(stored, List.of(2), List.of()));
    }
}
