/*
 * Turns a JSON payload of per-frame ball detections into a StrokeTrack: every frame gets a
 * BallPoint, each montage segment's serve-to-rally-end range is mapped to frames, and estimate
 * picks the stroke anchor frames inside it. Frame mapping goes through a VideoTimeline when
 * "frameTimesUs" is present, and otherwise multiplies seconds by the frame rate. estimate scales
 * positions, bridges short gaps with fillShortGaps, smooths with movingAverage and differentiates
 * with gradient. It then ranks candidates using robustNorm and percentile. The anchors fill
 * per-frame stroke numbers and hit flags, and a time-sorted (seconds, frame) index is returned
 * alongside them. The class keeps only static constants, so the shared INSTANCE carries no state
 * between calls.
 */
package com.fendalin.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackTrajectory {
    public static final TrackTrajectory INSTANCE = new TrackTrajectory();

    private static final int CONTEXT_FRAMES = 3;
    private static final int ANCHOR_MERGE_GAP = 6;
    private static final int SMOOTH_WINDOW = 5;
    private static final int TURN_LAG = 5;
    private static final double TURN_MIN_SPEED_PX = 10.0;
    private static final double LAG_TURN_DEG = 70.0;
    private static final int MAX_GAP = 5;
    private static final int MIN_VISIBLE_FRAMES = 8;
    private static final double SPEED_PEAK_PX = 25.0;
    private static final double SPEED_PERCENTILE = 35.0;
    private static final int MIN_GAP_FRAMES = 14;

    private TrackTrajectory() {
    }

    public final StrokeTrack fromJson(JSONObject payload, List<MontageSegment> segments,
            double videoFps, int renderWidth, int renderHeight) throws JSONException {
        // The negated comparison also rejects NaN, so a zero, negative or NaN rate throws
        // IllegalArgumentException before the payload is read.
        if (!(videoFps > 0.0)) {
            throw new IllegalArgumentException("\u89c6\u9891\u5e27\u7387\u65e0\u6548");
        }
        JSONArray jsonPoints = payload.getJSONArray("points");
        JSONArray frameTimes = payload.optJSONArray("frameTimesUs");
        // With a timeline the frame count is its length, and points whose frame lies beyond it are
        // dropped. Otherwise the count is the larger of "totalFrames" and the number of points:
        // with 100 points, a "totalFrames" of 120 gives 120 and 80 gives 100.
        int totalFrames = frameTimes != null
                ? frameTimes.length()
                : Math.max(payload.optInt("totalFrames", jsonPoints.length()), jsonPoints.length());
        VideoTimeline timeline = null;
        if (frameTimes != null) {
            long[] timesUs = new long[frameTimes.length()];
            for (int i = 0; i < timesUs.length; i++) {
                timesUs[i] = frameTimes.getLong(i);
            }
            timeline = new VideoTimeline(timesUs, 1.0);
        }
        // Each frame starts as an invisible point at (0, 0), so the list has exactly totalFrames
        // entries and is indexed by frame number.
        List<BallPoint> points = new ArrayList<BallPoint>(totalFrames);
        for (int i = 0; i < totalFrames; i++) {
            points.add(new BallPoint(false, 0.0, 0.0));
        }
        // (time in seconds, frame) pairs
        List<kotlin.Pair> frameTimeIndex = new ArrayList<kotlin.Pair>();
        // Defaults apply when the size is absent, and the floor of 1 keeps the scale division
        // below from dividing by zero.
        int sourceWidth = Math.max(1, payload.optInt("width", 512));
        int sourceHeight = Math.max(1, payload.optInt("height", 288));
        for (int i = 0; i < jsonPoints.length(); i++) {
            JSONObject item = jsonPoints.getJSONObject(i);
            // A missing "frame" falls back to the array position. A time is recorded only for an
            // in-range frame with a finite "timeSec", whose default is NaN, and invisible points
            // still contribute their times.
            int frame = item.optInt("frame", i);
            double timeSec = item.optDouble("timeSec", Double.NaN);
            if (frame >= 0 && frame < points.size() && Math.abs(timeSec) <= Double.MAX_VALUE) {
                frameTimeIndex.add(new kotlin.Pair(Double.valueOf(timeSec), Integer.valueOf(frame)));
            }
            if (frame < 0 || frame >= points.size()) {
                continue;
            }
            if (!item.optBoolean("visible")) {
                continue;
            }
            // A later item for the same frame overwrites an earlier one. Coordinates stay in
            // source pixels here and are scaled only inside estimate.
            points.set(frame, new BallPoint(true, item.optDouble("x"), item.optDouble("y")));
        }
        // Rendering 1280 wide from a 512-wide source gives scaleX 2.5.
        double scaleX = (double) renderWidth / (double) sourceWidth;
        double scaleY = (double) renderHeight / (double) sourceHeight;
        int[] strokeIndex = new int[totalFrames];
        boolean[] strokeHit = new boolean[totalFrames];
        ArrayList<List<Integer>> trajectories = new ArrayList<List<Integer>>(segments.size());
        Iterator<MontageSegment> segmentIterator = segments.iterator();
        while (true) {
            if (!segmentIterator.hasNext()) {
                break;
            }
            MontageSegment segment = segmentIterator.next();
            int startFrame;
            if (timeline != null) {
                startFrame = timeline.nearest(segment.getServe());
            } else {
                int maxFrame = totalFrames - 1;
                // Without a timeline, a serve at 2.0 s at 30 fps gives frame 60, clamped into the
                // frame list.
                startFrame = RangesKt.coerceIn((int) (segment.getServe() * videoFps), 0, maxFrame);
            }
            // The end frame is clamped to at least startFrame, so a rally range is never inverted.
            int endFrame = RangesKt.coerceIn(timeline != null ? timeline.nearest(segment.getRallyEnd()) : (int) (segment.getRallyEnd() * videoFps), startFrame, totalFrames - 1);
            List<Integer> anchors = estimate(points, startFrame, endFrame, scaleX, scaleY);
            trajectories.add(anchors);
            Iterator<Integer> hitIterator = anchors.iterator();
            while (hitIterator.hasNext()) {
                int anchor = hitIterator.next().intValue();
                // strokeHit is shared by all segments, so flags from overlapping segments
                // accumulate.
                strokeHit[anchor] = true;
            }
            // Each frame from an anchor up to the next anchor belongs to that stroke (1-based)
            int order = 0;
            Iterator<Integer> orderIterator = anchors.iterator();
            while (orderIterator.hasNext()) {
                int anchor = orderIterator.next().intValue();
                order++;
                int begin = anchor;
                int finish = endFrame;
                // With anchors [60, 90, 130] and endFrame 150, stroke 1 covers 60–89, stroke 2
                // covers 90–129 and stroke 3 covers 130–150. Frames outside every range keep 0,
                // and a later segment overwrites an earlier one where they overlap.
                if (order < anchors.size()) {
                    finish = anchors.get(order).intValue() - 1;
                }
                if (finish > totalFrames - 1) {
                    finish = totalFrames - 1;
                }
                for (int frame = begin; frame <= finish; frame++) {
                    strokeIndex[frame] = order;
                }
            }
        }
        List<kotlin.Pair> rebuilt = frameTimeIndex;
        // With a timeline, the index is rebuilt from every timeline frame, and the per-point times
        // read from the JSON are discarded.
        if (timeline != null) {
            rebuilt = new ArrayList<kotlin.Pair>();
            for (int frame = 0; frame < timeline.getSize(); frame++) {
                rebuilt.add(new kotlin.Pair(Double.valueOf(timeline.seconds(frame)), Integer.valueOf(frame)));
            }
        }
        // The sort is ascending by seconds. sortWith is stable, so equal times keep their
        // insertion order.
        if (rebuilt.size() > 1) {
            CollectionsKt.sortWith(rebuilt,
                    (Comparator<kotlin.Pair>) (first, second) -> ComparisonsKt.compareValues((Double) first.getFirst(), (Double) second.getFirst()));
        }
        ArrayList<Double> secondsList = new ArrayList<Double>(CollectionsKt.collectionSizeOrDefault(rebuilt, 10));
        for (kotlin.Pair entry : rebuilt) {
            secondsList.add(Double.valueOf(((Number) entry.getFirst()).doubleValue()));
        }
        double[] seconds = CollectionsKt.toDoubleArray(secondsList);
        ArrayList<Integer> frameList = new ArrayList<Integer>(CollectionsKt.collectionSizeOrDefault(rebuilt, 10));
        for (kotlin.Pair entry : rebuilt) {
            frameList.add(Integer.valueOf(((Number) entry.getSecond()).intValue()));
        }
        // seconds and timelineIndex are parallel: seconds[i] is the time of frame
        // timelineIndex[i].
        int[] timelineIndex = CollectionsKt.toIntArray(frameList);
        return new StrokeTrack(points, strokeIndex, strokeHit, trajectories, seconds, timelineIndex);
    }

    // Finds stroke anchor frames in a rally from speed peaks and sharp direction changes; the serve frame is always one.
    private final List<Integer> estimate(List<BallPoint> points, int serve, int rallyEnd, double scaleX, double scaleY) {
        // The analysis window extends the rally by CONTEXT_FRAMES on both sides, clipped to the
        // list. A serve at 60 with a rally end at 150 gives frames 57–153, a count of 97, and
        // index i maps to frame start + i.
        int start = serve - CONTEXT_FRAMES;
        if (start < 0) {
            start = 0;
        }
        int finish = rallyEnd + CONTEXT_FRAMES;
        int maxFrame = points.size() - 1;
        if (finish > maxFrame) {
            finish = maxFrame;
        }
        // A window with no width yields only the serve.
        if (finish <= start) {
            return CollectionsKt.listOf(serve);
        }
        int count = finish - start + 1;
        double[] rawX = new double[count];
        for (int index = 0; index < count; index++) {
            rawX[index] = Double.NaN;
        }
        double[] rawY = new double[count];
        for (int index = 0; index < count; index++) {
            rawY[index] = Double.NaN;
        }
        boolean[] visible = new boolean[count];
        for (int index = 0; index < count; index++) {
            BallPoint point = points.get(start + index);
            // A sample counts only when it is visible and both coordinates are strictly positive,
            // so a point at (0, 0) is treated as missing.
            if (!(point.getVisible() && point.getX() > 0.0 && point.getY() > 0.0)) {
                continue;
            }
            visible[index] = true;
            rawX[index] = point.getX() * scaleX;
            rawY[index] = point.getY() * scaleY;
        }
        // Both calls share visible. The finiteness check inside fillShortGaps stops the y pass
        // from treating frames the x pass just marked as known samples, because their rawY is
        // still NaN.
        fillShortGaps(rawX, visible);
        fillShortGaps(rawY, visible);
        boolean[] usable = new boolean[count];
        for (int index = 0; index < count; index++) {
            usable[index] = visible[index] && Math.abs(rawX[index]) <= Double.MAX_VALUE
                    && Math.abs(rawY[index]) <= Double.MAX_VALUE;
        }
        int visibleCount = 0;
        for (int index = 0; index < count; index++) {
            if (usable[index]) {
                visibleCount++;
            }
        }
        // Fewer than 8 usable samples in the window returns only the serve.
        if (visibleCount < MIN_VISIBLE_FRAMES) {
            return CollectionsKt.listOf(serve);
        }
        double[] x = movingAverage(rawX);
        double[] y = movingAverage(rawY);
        double[] vx = gradient(x);
        double[] vy = gradient(y);
        double[] speed = new double[count];
        for (int index = 0; index < count; index++) {
            speed[index] = Math.hypot(vx[index], vy[index]);
        }
        double[] ax = gradient(vx);
        double[] ay = gradient(vy);
        double[] acceleration = new double[count];
        for (int index = 0; index < count; index++) {
            acceleration[index] = Math.hypot(ax[index], ay[index]);
        }
        double[] turn = new double[count];
        for (int index = 0; index < count; index++) {
            turn[index] = Double.NaN;
        }
        // turn is the angle in degrees, 0 to 180, between the velocities one frame before and one
        // frame after. It stays NaN when either speed is near zero, and the clamp keeps rounding
        // error from pushing acos outside its domain.
        for (int index = 1; index < count - 1; index++) {
            double inNorm = Math.hypot(vx[index - 1], vy[index - 1]);
            double outNorm = Math.hypot(vx[index + 1], vy[index + 1]);
            if (!(inNorm * outNorm > 1.0E-6)) {
                continue;
            }
            double cos = (vx[index - 1] * vx[index + 1] + vy[index - 1] * vy[index + 1]) / (inNorm * outNorm);
            turn[index] = Math.toDegrees(Math.acos(RangesKt.coerceIn(cos, -1.0, 1.0)));
        }
        double[] speedForScore = robustNorm(speed);
        double[] accelerationForScore = robustNorm(acceleration);
        double[] score = new double[count];
        for (int index = 0; index < count; index++) {
            if (!usable[index]) {
                score[index] = 0.0;
            } else {
                double direction = turn[index];
                Double directionValue = Math.abs(direction) <= Double.MAX_VALUE ? Double.valueOf(direction) : null;
                double angularDegrees = directionValue != null ? directionValue.doubleValue() : 0.0;
                // The weights sum to 1, so a usable frame scores between 0 and 1. For example,
                // normalized speed 0.8, a 60° turn (0.5) and normalized acceleration 0.2 give 0.32
                // + 0.175 + 0.05 = 0.545.
                score[index] = 0.4 * speedForScore[index]
                        + 0.35 * RangesKt.coerceIn(angularDegrees / 120.0, 0.0, 1.0)
                        + 0.25 * accelerationForScore[index];
            }
        }
        ArrayList<Double> speedSamples = new ArrayList<Double>();
        for (int index = 0; index < count; index++) {
            double value = speed[index];
            if (usable[index] && Math.abs(value) <= Double.MAX_VALUE) {
                speedSamples.add(Double.valueOf(value));
            }
        }
        // A speed peak must reach at least 25 px per frame, or the 35th percentile of usable
        // speeds if that is higher. When there are no samples, percentile returns 0 and the floor
        // of 25 applies.
        double speedThreshold = Math.max(SPEED_PEAK_PX,
                percentile(CollectionsKt.toDoubleArray(speedSamples), SPEED_PERCENTILE));
        // Direction change measured over a wider lag, to catch turns the frame-to-frame angle misses
        int turnWindow = TURN_LAG;
        double[] lagTurn = new double[count];
        double[] lagTurnSpeed = new double[count];
        // Displacement (60, 0) over the previous 5 frames and (0, 40) over the next 5 give a 90°
        // turn and a lagTurnSpeed of 60 / 5 = 12 px per frame, which passes both turn thresholds.
        // Entries outside the lag range or on unusable frames stay 0 and never qualify.
        for (int index = turnWindow; index < count - turnWindow; index++) {
            if (!usable[index]) {
                continue;
            }
            double previousX = x[index] - x[index - turnWindow];
            double previousY = y[index] - y[index - turnWindow];
            double nextX = x[index + turnWindow] - x[index];
            double nextY = y[index + turnWindow] - y[index];
            double previousNorm = Math.hypot(previousX, previousY);
            double nextNorm = Math.hypot(nextX, nextY);
            if (previousNorm * nextNorm <= 1.0E-6) {
                continue;
            }
            double cos = (previousX * nextX + previousY * nextY) / (previousNorm * nextNorm);
            lagTurn[index] = Math.toDegrees(Math.acos(RangesKt.coerceIn(cos, -1.0, 1.0)));
            lagTurnSpeed[index] = Math.max(previousNorm, nextNorm) / turnWindow;
        }
        ArrayList<Integer> candidates = new ArrayList<Integer>();
        double[] candidateScore = new double[points.size()];
        for (int index = 1; index < count - 1; index++) {
            if (!usable[index]) {
                continue;
            }
            // The first and last CONTEXT_FRAMES samples of the window cannot become candidates.
            if (index < CONTEXT_FRAMES || index >= count - CONTEXT_FRAMES) {
                continue;
            }
            // Both tests accept local maxima, with ties allowed. A speed peak must reach
            // speedThreshold, while a lag turn needs at least 70° at a speed of at least 10 px per
            // frame.
            boolean speedPeak = speed[index] >= speedThreshold
                    && speed[index] >= speed[index - 1]
                    && speed[index] >= speed[index + 1];
            boolean windowTurn = lagTurn[index] >= LAG_TURN_DEG
                    && lagTurnSpeed[index] >= TURN_MIN_SPEED_PX
                    && lagTurn[index] >= lagTurn[index - 1]
                    && lagTurn[index] >= lagTurn[index + 1];
            if (speedPeak || windowTurn) {
                int frame = start + index;
                candidates.add(Integer.valueOf(frame));
                // candidateScore is indexed by global frame, which is why it is sized to the whole
                // point list. A candidate's rank is the largest of its combined score, its
                // normalized speed and its lag turn scaled so that 120° reaches 1.
                candidateScore[frame] = Math.max(score[index],
                        Math.max(speedForScore[index], RangesKt.coerceIn(lagTurn[index] / 120.0, 0.0, 1.0)));
            }
        }
        // Highest scores first; drop candidates too close to an already kept one
        List<Integer> kept = new ArrayList<Integer>();
        // Candidates are kept greedily, highest score first. Given 100 (0.9), 110 (0.8) and 120
        // (0.7), frame 100 is kept, 110 is dropped at 10 frames away, and 120 is kept at 20 frames
        // away. The sort is stable, so equal scores are taken in ascending frame order.
        Iterator<Integer> candidateIterator = CollectionsKt.sortedWith(candidates,
                (Comparator<Integer>) (first, second) -> ComparisonsKt.compareValues(candidateScore[second.intValue()],
                        candidateScore[first.intValue()])).iterator();
        while (candidateIterator.hasNext()) {
            int frame = candidateIterator.next().intValue();
            boolean tooClose = false;
            if (!kept.isEmpty()) {
                Iterator<Integer> keptIterator = kept.iterator();
                while (true) {
                    if (!keptIterator.hasNext()) {
                        break;
                    }
                    int keptFrame = keptIterator.next().intValue();
                    if (Math.abs(frame - keptFrame) < MIN_GAP_FRAMES) {
                        tooClose = true;
                        break;
                    }
                }
            }
            if (tooClose) {
                continue;
            }
            kept.add(Integer.valueOf(frame));
        }
        ArrayList<Integer> strongAnchors = new ArrayList<Integer>();
        Iterator<Integer> strongIterator = kept.iterator();
        while (strongIterator.hasNext()) {
            int frame = strongIterator.next().intValue();
            // Only anchors strictly more than 6 frames inside the rally survive: with a serve at
            // 60 and a rally end at 150, that means frames 67–143.
            if (frame > serve + ANCHOR_MERGE_GAP && frame < rallyEnd - ANCHOR_MERGE_GAP) {
                strongAnchors.add(Integer.valueOf(frame));
            }
        }
        ArrayList<Integer> anchors = new ArrayList<Integer>(strongAnchors);
        Integer nearestWeak = null;
        Iterator<Integer> anchorIterator = anchors.iterator();
        if (anchorIterator.hasNext()) {
            nearestWeak = anchorIterator.next();
            int nearestDistance = Math.abs(nearestWeak.intValue() - serve);
            while (anchorIterator.hasNext()) {
                Integer anchor = anchorIterator.next();
                int distance = Math.abs(anchor.intValue() - serve);
                if (nearestDistance > distance) {
                    nearestWeak = anchor;
                    nearestDistance = distance;
                }
            }
        }
        if (nearestWeak != null && Math.abs(nearestWeak - serve) <= CONTEXT_FRAMES + 3) {
            anchors.remove(nearestWeak);
        }
        // The serve is always added. The set removes duplicates, and the ascending sort puts the
        // serve first, so fromJson leaves the frames before the serve unassigned.
        anchors.add(Integer.valueOf(serve));
        return CollectionsKt.sorted(CollectionsKt.toList(CollectionsKt.toMutableSet(anchors)));
    }

    // Linearly interpolates runs of up to MAX_GAP missing samples between two known samples.
    private final void fillShortGaps(double[] values, boolean[] keep) {
        ArrayList<Integer> known = new ArrayList<Integer>();
        for (int index = 0; index < values.length; index++) {
            if (keep[index] && Math.abs(values[index]) <= Double.MAX_VALUE) {
                known.add(Integer.valueOf(index));
            }
        }
        for (Object entry : CollectionsKt.zipWithNext(known)) {
            kotlin.Pair range = (kotlin.Pair) entry;
            int start = ((Number) range.getFirst()).intValue();
            int end = ((Number) range.getSecond()).intValue();
            // Known samples at 10 and 14 with values 100 and 140 leave a gap of 3, filled as 110,
            // 120 and 130 and marked as kept. Gaps longer than MAX_GAP, and missing samples at
            // either end, which have no known neighbour on both sides, remain NaN.
            int gap = end - start - 1;
            if (1 <= gap && gap <= MAX_GAP) {
                if (1 > gap) {
                    continue;
                }
                int offset = 1;
                while (true) {
                    values[start + offset] = values[start] + (values[end] - values[start]) * offset
                            / (end - start);
                    keep[start + offset] = true;
                    if (offset == gap) {
                        break;
                    }
                    offset++;
                }
            }
        }
    }

    /**
     * Uses central differences inside the array and one-sided differences at the ends, so [0, 2,
     * 6] gives [2, 3, 4]. Arrays shorter than 2 and non-finite results become 0, so a missing
     * position yields zero velocity.
     */
    private final double[] gradient(double[] values) {
        double[] output = new double[values.length];
        for (int index = 0; index < output.length; index++) {
            double value;
            if (values.length < 2) {
                value = 0.0;
            } else if (index == 0) {
                value = values[1] - values[0];
            } else if (index == values.length - 1) {
                value = values[index] - values[index - 1];
            } else {
                value = (values[index + 1] - values[index - 1]) / 2.0;
            }
            Double finite = Math.abs(value) <= Double.MAX_VALUE ? Double.valueOf(value) : null;
            output[index] = finite != null ? finite.doubleValue() : 0.0;
        }
        return output;
    }

    /**
     * Each output is the mean of the finite values within 2 positions, clipped at the ends. For
     * [NaN, 4, 6], index 0 averages 4 and 6 to 5, and a result is NaN only when every value in the
     * window is missing.
     */
    private final double[] movingAverage(double[] values) {
        double[] output = new double[values.length];
        int window = SMOOTH_WINDOW;
        int radius = window / 2;
        for (int index = 0; index < output.length; index++) {
            int begin = index - radius;
            if (begin < 0) {
                begin = 0;
            }
            int finish = index + radius;
            int maxIndex = values.length - 1;
            if (finish > maxIndex) {
                finish = maxIndex;
            }
            double sum = 0.0;
            int count = 0;
            for (int value = begin; value <= finish; value++) {
                if (Math.abs(values[value]) <= Double.MAX_VALUE) {
                    sum += values[value];
                    count++;
                }
            }
            output[index] = count > 0 ? sum / count : Double.NaN;
        }
        return output;
    }

    // Percentile with linear interpolation between the closest ranks.
    private final double percentile(double[] values, double percent) {
        if (values.length == 0) {
            return 0.0;
        }
        Double[] boxed = new Double[values.length];
        for (int index = 0; index < values.length; index++) {
            boxed[index] = values[index];
        }
        Arrays.sort(boxed);
        List<Double> sorted = Arrays.asList(boxed);
        // Five sorted values at 35% give position 1.4, so the result is s[1] + 0.4 × (s[2] −
        // s[1]). An integral position returns that element directly.
        double position = (sorted.size() - 1) * percent / 100.0;
        int lower = (int) Math.floor(position);
        int upper = (int) Math.ceil(position);
        if (lower == upper) {
            return (Double) sorted.get(lower);
        }
        double lowerValue = (Double) sorted.get(lower);
        return lowerValue + (position - lower) * ((Double) sorted.get(upper) - (Double) sorted.get(lower));
    }

    // Maps the 10th percentile to 0 and the 90th to 1, clamped.
    private final double[] robustNorm(double[] values) {
        ArrayList<Double> finiteValues = new ArrayList<Double>();
        for (double value : values) {
            if (Math.abs(value) <= Double.MAX_VALUE) {
                finiteValues.add(Double.valueOf(value));
            }
        }
        double[] finite = CollectionsKt.toDoubleArray(finiteValues);
        // With no finite values the result is all zeros.
        if (finite.length == 0) {
            return new double[values.length];
        }
        double low = percentile(finite, 10.0);
        double high = percentile(finite, 90.0);
        // When the 10th and 90th percentiles coincide, the range becomes 1, so each value maps to
        // its excess over low, clamped to [0, 1].
        if (high <= low) {
            high = 1.0 + low;
        }
        double[] output = new double[values.length];
        for (int index = 0; index < output.length; index++) {
            output[index] = RangesKt.coerceIn((values[index] - low) / (high - low), 0.0, 1.0);
        }
        return output;
    }
}
