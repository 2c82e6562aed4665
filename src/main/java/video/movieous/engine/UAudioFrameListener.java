package video.movieous.engine;

import java.nio.ByteBuffer;

/**
 * Receives each captured or decoded PCM frame (the buffer may be changed in place) and audio-record failures.
 */
public interface UAudioFrameListener {
    /**
     * size counts the bytes of the frame in buffer; ptsUs is its timestamp.
     */
    void onAudioFrameAvailable(ByteBuffer buffer, int size, long ptsUs);

    void onAudioRecordFailed(int code);
}
