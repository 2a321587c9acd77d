/*
 * Builds, for a montage playback time, a short ball trail to draw, newest point first. pointsAt
 * maps the time to a segment and a track frame through StrokeTrack.frameAt, then calls append for
 * each frame not yet queued. append scales points from source to output pixels and colours them by
 * stroke number. lastSegment and lastFrame persist between calls, so calls with advancing times
 * extend the trail and any other pattern rebuilds it.
 */
package com.fendalin.client;

import java.util.ArrayDeque;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TrajectoryFrames {
    private final List<MontageSegment> segments;
    private final StrokeTrack track;
    private final double fps;
    private final int outputWidth;
    private final int outputHeight;
    private final ArrayDeque<RenderPoint> queue;
    private final int[] strokeColors;
    private final float scaleX;
    private final float scaleY;
    private int lastSegment;
    private int lastFrame;

    public TrajectoryFrames(List<MontageSegment> segments, StrokeTrack track,
            double fps, int outputWidth, int outputHeight, int sourceWidth, int sourceHeight) {
        this.segments = segments;
        this.track = track;
        this.fps = fps;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.queue = new ArrayDeque<RenderPoint>();
        this.scaleX = (float) outputWidth / (float) Math.max(1, sourceWidth);
        this.scaleY = (float) outputHeight / (float) Math.max(1, sourceHeight);
        this.lastSegment = -1;
        this.lastFrame = -1;
        this.strokeColors = new int[] {
            0xffffff00, 0xffff8000, 0xff00ff00, 0xff0080ff,
            0xffff00ff, 0xff00ffff, 0xffff0000, 0xff00ffb4
        };
    }

    public final List<RenderPoint> pointsAt(long presentationTimeUs) {
        List<BallPoint> points = track.getPoints();
        if (points.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        // Map montage time onto the segment it falls in
        double sourceTime = presentationTimeUs / 1_000_000.0;
        int segmentIndex = 0;
        // The montage time is reduced by whole segment durations: with segments of 4 s and 6 s, a
        // time of 5.5 s lands 1.5 s into the second one. The last segment absorbs any remaining
        // time.
        while (segmentIndex < segments.size() - 1
                && sourceTime >= segments.get(segmentIndex).getEnd() - segments.get(segmentIndex).getStart()) {
            sourceTime -= segments.get(segmentIndex).getEnd() - segments.get(segmentIndex).getStart();
            segmentIndex++;
        }
        MontageSegment segment = segments.get(segmentIndex);
        double time = segment.getStart() + sourceTime;
        int globalFrame = track.frameAt(time, fps);
        boolean serveVisible = time >= segment.getServe() && time <= segment.getRallyEnd();
        boolean sameSegment = segmentIndex == lastSegment;
        // A new segment, a backward step or a jump of more than 16 frames rebuilds the trail.
        // Setting lastFrame to globalFrame − 8 makes the loop below refill up to 8 frames.
        if (!sameSegment || globalFrame <= lastFrame || globalFrame - lastFrame > 16) {
            queue.clear();
            lastFrame = globalFrame - 8;
        }
        if (!serveVisible) {
            queue.clear();
        } else {
            // Appending starts after the last appended frame, never before the serve frame and at
            // most 8 frames back, which matches the queue's cap.
            int startFrame = Math.max(lastFrame + 1, Math.max((int) (segment.getServe() * fps), globalFrame - 7));
            for (int frame = startFrame; frame <= globalFrame; frame++) {
                append(frame);
            }
        }
        lastSegment = segmentIndex;
        lastFrame = globalFrame;
        if (!serveVisible) {
            return CollectionsKt.emptyList();
        }
        return CollectionsKt.toList(queue);
    }

    private final void append(int frame) {
        BallPoint point = CollectionsKt.getOrNull(track.getPoints(), frame);
        int stroke = frame >= 0 && frame < track.getStrokeIndex().length
                ? track.getStrokeIndex()[frame] : 0;
        RenderPoint renderPoint;
        // Frames with no point, no visibility or no stroke still push an invisible entry, so the
        // trail keeps one slot per frame.
        if (point == null || !point.getVisible() || stroke <= 0) {
            renderPoint = new RenderPoint(false, 0.0f, 0.0f, 0, false);
        } else {
            float x = (float) (point.getX() * scaleX);
            float y = (float) (point.getY() * scaleY);
            // Colours cycle by stroke number: stroke 9 wraps to (9 − 1) % 8 = 0, the first entry.
            int color = strokeColors[(stroke - 1) % strokeColors.length];
            boolean anchor = frame >= 0 && frame < track.getStrokeHit().length
                    && track.getStrokeHit()[frame];
            renderPoint = new RenderPoint(true, x, y, color, anchor);
        }
        // The newest point goes at the head, and the oldest points are dropped from the tail
        // beyond 8.
        queue.addFirst(renderPoint);
        while (queue.size() > 8) {
            queue.removeLast();
        }
    }
}
