/*
 * Returns a codec's input or output ByteBuffer by index: from API 21 through the per-index
 * getters, earlier from the codec's buffer arrays.
 */
package video.movieous.engine.media.util;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Codec buffer access for every API level: index getters from API 21, the buffer arrays before.
 */
public class MediaCodecBuffers {

    public static ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        }
        ByteBuffer buffer = codec.getInputBuffers()[index];
        // Cleared so a reused buffer starts with position 0 and full limit before the caller fills
        // it.
        buffer.clear();
        return buffer;
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(index);
        }
        return codec.getOutputBuffers()[index];
    }
}
