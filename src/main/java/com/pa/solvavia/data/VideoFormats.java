/*
 * Labels video dimensions with an aspect ratio string such as "16:9" or a resolution class such as
 * "HD". A static block fills two lookup tables once: one maps a line height to a format name and
 * the other maps a format name to a resolution class. getAspectRatio and getResolutionLabel work
 * directly from width and height.
 */
package com.pa.solvavia.data;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public final class VideoFormats {
    private static final SparseArray<String> formatByHeight = new SparseArray<>();
    private static final Map<String, String> resolutionByFormat;

    private enum AspectRatio {
        ASPECT_RATIO_4_3(4, 3),
        ASPECT_RATIO_5_4(5, 4),
        ASPECT_RATIO_16_9(16, 9),
        ASPECT_RATIO_21_9(21, 9);

        final int widthRatio;
        final int heightRatio;

        AspectRatio(int width, int height) {
            this.widthRatio = width;
            this.heightRatio = height;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public final String toString() {
            // Yields the ratio as width:height, for example "21:9".
            return String.format("%d:%d", this.widthRatio, this.heightRatio);
        }
    }

    static {
        formatByHeight.put(480, "VIDEO_FORMAT_480P");
        formatByHeight.put(576, "VIDEO_FORMAT_576P");
        formatByHeight.put(720, "VIDEO_FORMAT_720P");
        formatByHeight.put(1080, "VIDEO_FORMAT_1080P");
        formatByHeight.put(2160, "VIDEO_FORMAT_2160P");
        formatByHeight.put(4320, "VIDEO_FORMAT_4320P");

        Map<String, String> formatMap = new HashMap<>();
        formatMap.put("VIDEO_FORMAT_480I", "VIDEO_RESOLUTION_SD");
        formatMap.put("VIDEO_FORMAT_480P", "VIDEO_RESOLUTION_ED");
        formatMap.put("VIDEO_FORMAT_576I", "VIDEO_RESOLUTION_SD");
        formatMap.put("VIDEO_FORMAT_576P", "VIDEO_RESOLUTION_ED");
        formatMap.put("VIDEO_FORMAT_720P", "VIDEO_RESOLUTION_HD");
        formatMap.put("VIDEO_FORMAT_1080I", "VIDEO_RESOLUTION_HD");
        formatMap.put("VIDEO_FORMAT_1080P", "VIDEO_RESOLUTION_FHD");
        formatMap.put("VIDEO_FORMAT_2160P", "VIDEO_RESOLUTION_UHD");
        formatMap.put("VIDEO_FORMAT_4320P", "VIDEO_RESOLUTION_UHD");
        resolutionByFormat = formatMap;
    }

    public static String getAspectRatio(int width, int height) {
        // A zero side returns an empty string rather than dividing by zero.
        if (width == 0 || height == 0) {
            return "";
        }
        for (AspectRatio ratio : AspectRatio.values()) {
            // The height/width ratio must lie within 0.05 of an entry's ratio, and the first match
            // in enum order wins. 1920x1080 gives 0.5625, exactly 9/16, so it returns "16:9".
            // 2560x1080 gives about 0.422 against 0.429 for 21:9, so it returns "21:9".
            if (Math.abs(((float) ratio.heightRatio / (float) ratio.widthRatio) - ((float) height / (float) width)) < 0.05f) {
                return ratio.toString();
            }
        }
        return "";
    }

    public static String getResolutionLabel(int width, int height) {
        // The thresholds are tested from highest to lowest and both sides must meet them. 1280x720
        // gives "HD", 1920x800 falls short of Full HD but meets HD, and 640x480 gives an empty
        // string.
        return width >= 2048 && height >= 1536 ? "Ultra HD" : (width >= 1920 && height >= 1080 ? "Full HD" : (width >= 1280 && height >= 720 ? "HD" : (width >= 704 && height >= 480 ? "SD" : "")));
    }
}
