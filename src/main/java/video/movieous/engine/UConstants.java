package video.movieous.engine;

public final class UConstants {
    /**
     * Record size levels; the "record-size-level" option is the ordinal.
     */
    public enum VIDEO_RECORD_SIZE_LEVEL {
        /**
         * Order matters: each ordinal indexes VIDEO_ENCODE_SIZE, so add levels in both places.
         */
        SIZE_240P, SIZE_360P, SIZE_480P, SIZE_540P, SIZE_720P, SIZE_1080P
    }

    /**
     * SIZE_720P has ordinal 4, which maps to {1280, 720}.
     */
    public static final VIDEO_RECORD_SIZE_LEVEL RECORD_SIZE_LEVEL = VIDEO_RECORD_SIZE_LEVEL.SIZE_720P;

    /**
     * Encode size per level, in landscape order {width, height}.
     */
    public static final int[][] VIDEO_ENCODE_SIZE = {
            {424, 240}, {640, 360}, {848, 480}, {960, 544}, {1280, 720}, {1920, 1088}
    };
}
