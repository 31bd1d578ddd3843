package com.quanoria.uv.core.media;

/**
 * Fields of the first byte of an FLV VIDEODATA tag body.
 */
public final class VideoTagUtils {

    /**
     * Frame type: the high nibble (1 keyframe, 2 inter frame, 5 video info/command frame).
     */
    public static int getFrameType(final int tag) {
        // Only bits 4 to 7 of tag count: 0x17 gives frame type 1.
        return (tag >> 4) & 0x0F;
    }

    /**
     * Codec id: the low nibble (2 Sorenson H.263, 7 AVC).
     */
    public static int getCodecId(final int tag) {
        // 0x17 gives codec id 7.
        return tag & 0x0F;
    }

    private VideoTagUtils() {
    }
}
