/*
 * Turns a JSON palette of four hex colours into 24-bit RGB values, one per court region, and
 * renders them as opaque ARGB ints dimmed by a charge level. Region order is fixed as top_lef,
 * top_rig, bot_lef, bot_rig, so region n reads colors index n-1.
 */
package com.fendalin.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ServeRegionPalette {
    private final List<String> names;
    private final List<Integer> colors;

    public ServeRegionPalette(JSONObject palette) {
        try {
            names = Arrays.asList("top_lef", "top_rig", "bot_lef", "bot_rig");
            colors = new ArrayList<>(names.size());
            for (String key : names) {
                String value = palette.getString(key);
                // Only '#' plus exactly six hex digits passes, so the parsed value is at most
                // 0xFFFFFF and fits an int; a missing key throws from getString and reaches the
                // caller unchanged through rethrow.
                if (!Pattern.compile("#[0-9a-fA-F]{6}").matcher(value).matches()) {
                    throw new IllegalArgumentException("发球区颜色配置无效: " + key);
                }
                String hex = value.substring(1);
                int rgb = Integer.parseInt(hex, 16);
                colors.add(rgb);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static int channel(int rgb, double alpha, int shift) {
        // Shift binds tighter than the mask, so this extracts one 8-bit channel; the cast
        // truncates, e.g. 200 at fill 0.61 gives 122.
        return (int) ((rgb >> shift & 0xFF) * alpha);
    }

    public final int argb(int region, int charge) {
        if (!(1 <= region && region < 5)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Zero or negative charge returns 0, which is fully transparent, so the 22% floor only
        // applies from charge 1 up; e.g. charge 8 gives 0.22 + 0.39 = 0.61.
        if (charge <= 0) {
            return 0;
        }
        int rgb = colors.get(region - 1);
        // Brightness scales from 22% to 100% as charge goes from 0 to 16.
        double fill = 0.22 + 0.78 * Math.min(Math.max(charge, 0), 16) / 16.0;
        int alpha = 255;
        int red = channel(rgb, fill, 16);
        int green = channel(rgb, fill, 8);
        int blue = channel(rgb, fill, 0);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public final int argb(String name) {
        // An unknown name gives index -1, so region 0 fails the range check and throws.
        int region = names.indexOf(name) + 1;
        return argb(region, 16);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
