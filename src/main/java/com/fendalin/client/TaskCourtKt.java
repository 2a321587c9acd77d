/*
 * Parses four court region polygons from JSON into coordinates normalised by the court size,
 * returning null instead of throwing on any bad or missing input. Width and height must be finite
 * and positive, and each region, read in the same fixed order as the palette, must have 3 to 4096
 * points inside the unit square and more than a negligible area.
 */
package com.fendalin.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskCourtKt {
    public static final CourtRegions parseCourtRegions(JSONObject courtRegions) {
        CourtRegions result;
        try {
            double width = courtRegions.getDouble("width");
            double height = courtRegions.getDouble("height");
            // abs(v) <= MAX_VALUE is false for NaN and both infinities, so this rejects non-finite
            // sizes as well as zero or negative ones.
            if (!(Math.abs(width) <= Double.MAX_VALUE) || !(Math.abs(height) <= Double.MAX_VALUE) || !(width > 0.0) || !(height > 0.0)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            JSONObject regions = courtRegions.getJSONObject("regions");
            List<List<CourtPoint>> parts = new ArrayList<>();
            for (String name : Arrays.asList("top_lef", "top_rig", "bot_lef", "bot_rig")) {
                JSONArray source = regions.getJSONArray(name);
                int count = source.length();
                if (!(3 <= count && count < 4097)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                List<CourtPoint> points = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    JSONArray point = source.getJSONArray(i);
                    // Only the first two entries of each point are read; a point with fewer
                    // entries throws, and the whole parse returns null.
                    double x = point.getDouble(0) / width;
                    double y = point.getDouble(1) / height;
                    if (!(Math.abs(x) <= Double.MAX_VALUE) || !(Math.abs(y) <= Double.MAX_VALUE) || !(0.0 <= x) || !(x <= 1.0) || !(0.0 <= y) || !(y <= 1.0)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    points.add(new CourtPoint(x, y));
                }
                // Shoelace sum; rejects degenerate polygons.
                double area = 0.0;
                for (int i = 0; i < points.size(); i++) {
                    CourtPoint a = points.get(i);
                    CourtPoint b = points.get((i + 1) % points.size());
                    area += a.getX() * b.getY() - b.getX() * a.getY();
                }
                // The sum is twice the signed area, so either winding passes; e.g. the triangle
                // (0,0),(0.01,0),(0,0.01) sums to 0.0001 and is rejected.
                if (!(Math.abs(area) > 2.0E-4)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                parts.add(points);
            }
            result = new CourtRegions(parts);
        } catch (Throwable err) {
            result = null;
        }
        return result;
    }
}
