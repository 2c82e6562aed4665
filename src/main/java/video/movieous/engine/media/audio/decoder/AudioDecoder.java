/*
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec and hands the PCM out
 * in chunks of at most BUFFER_SIZE bytes. setup opens the file and starts the decoder.
 * getDecodedData feeds extractor samples into the codec and returns views into one codec output
 * buffer. That buffer stays held in outputIndex and output until every byte has been handed out,
 * and then goes back to the codec. seekTo and the looping path flush the codec and clear the end
 * flags. release frees codec and extractor; setup calls it first, so the same object can be set up
 * again.
 */
package video.movieous.engine.media.audio.decoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.util.MediaCodecBuffers;
import video.movieous.engine.media.util.MediaUtil;

/**
 * Pull decoder of a file's first audio track into 16-bit PCM chunks of at most getBufferSize()
 * bytes. With loop set it starts again from the beginning at the end of the track.
 */
public class AudioDecoder {
    private static final String TAG = "AudioDecoder";
    private static final int BUFFER_SIZE = 4096;
    /**
     * Each dequeue waits at most 10 ms, so one pass of the decode loop blocks only briefly when
     * the codec has nothing ready.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean loop;
    private boolean inputEos;
    private boolean outputEos;
    // decoded bytes since the start or the last rewind; a loop needs some to go round again
    private long decodedSinceRewind;
    private int sampleRate;
    private int channels;
    /**
     * -1 means no codec output buffer is currently held; output is null in that state too.
     */
    private int outputIndex = -1;
    private ByteBuffer output;

    public boolean setup(String path, boolean loop) {
        // Frees any codec and extractor from an earlier setup before new ones are made.
        release();
        this.loop = loop;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            MediaUtil.TrackInfo track = MediaUtil.getTrackInfo(extractor);
            MediaFormat format = track == null ? null : track.audioFormat;
            if (format == null) {
                ULog.e(TAG, "no audio track: " + path);
                release();
                return false;
            }
            extractor.selectTrack(track.audioTrackIndex);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Asks the decoder for 16-bit PCM, the size getSampleSize reports.
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            // A fresh codec starts with both end flags clear and no bytes counted, which the loop
            // check in getDecodedData depends on.
            inputEos = false;
            outputEos = false;
            decodedSinceRewind = 0;
            return true;
        } catch (Exception e) {
            ULog.e(TAG, "setup failed: " + e);
            release();
            return false;
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleSize() {
        return 16;
    }

    public int getBufferSize() {
        return BUFFER_SIZE;
    }

    public void seekTo(long timeUs) {
        if (codec == null) {
            return;
        }
        // The held output buffer goes back before flush, which takes back every buffer index the
        // codec has handed out.
        releaseOutput();
        // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before timeUs, so decoding may
        // restart a little earlier than asked.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        inputEos = false;
        outputEos = false;
        decodedSinceRewind = 0;
    }

    /**
     * The next chunk of PCM between its position and limit, or null at the end (or when not set
     * up). Call releaseDecodedData when done with it.
     */
    public ByteBuffer getDecodedData() {
        if (codec == null) {
            return null;
        }
        // Bytes left in the held buffer are served first; for example a 10000-byte codec buffer
        // gives chunks of 4096, 4096 and 1808 over three calls before a new buffer is dequeued.
        if (output != null && output.hasRemaining()) {
            return slice();
        }
        // Reached only when the held buffer is used up or absent, so it can go back to the codec
        // now.
        releaseOutput();
        while (true) {
            if (outputEos) {
                // An empty pass after a rewind means the track cannot be read again.
                if (!loop || decodedSinceRewind == 0) {
                    return null;
                }
                // seekTo(0) flushes the codec and clears both end flags and the byte count, so the
                // loop goes on decoding from the start of the track.
                seekTo(0);
            }
            // Once the end-of-stream flag has been queued, no more input is fed; the loop only
            // drains output until the flagged buffer comes out.
            if (!inputEos) {
                int in = codec.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int size = extractor.readSampleData(MediaCodecBuffers.getInputBuffer(codec, in), 0);
                    // A negative size means the extractor has no samples left, so an empty buffer
                    // carrying the end flag is queued instead.
                    if (size < 0) {
                        inputEos = true;
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        // The extractor's sample time becomes the pts; advance comes only after
                        // both size and time of this sample have been read.
                        codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // The decoder's output rate and channel count replace the container values read in
            // setup, so the getters report what the PCM really is.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else if (index >= 0) {
                // A buffer carrying the end flag may still hold data; the flag is acted on at the
                // top of the loop on a later call.
                outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (info.size > 0) {
                    decodedSinceRewind += info.size;
                    outputIndex = index;
                    // A duplicate is sliced so the codec's own buffer position is untouched, and
                    // limit and position bound it to the valid bytes from info.offset to
                    // info.offset + info.size.
                    output = MediaCodecBuffers.getOutputBuffer(codec, index).duplicate();
                    output.limit(info.offset + info.size).position(info.offset);
                    return slice();
                }
                // Empty buffers, such as a bare end-of-stream, go straight back and the loop
                // continues.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    public void releaseDecodedData() {
        // A partly handed-out buffer stays held, and the next getDecodedData serves the rest of
        // it.
        if (output != null && !output.hasRemaining()) {
            releaseOutput();
        }
    }

    public void release() {
        releaseOutput();
        if (codec != null) {
            try {
                // A failing stop is only logged, so that release and the clearing of the fields
                // still happen.
                codec.stop();
            } catch (Exception e) {
                ULog.w(TAG, "codec stop: " + e);
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    // The caller's view of the next at most BUFFER_SIZE bytes; output advances past them.
    private ByteBuffer slice() {
        // With position 0 and limit 10000, chunk gets limit 4096 and output moves to position
        // 4096; a second call gives 4096 to 8192.
        ByteBuffer chunk = output.duplicate();
        chunk.limit(Math.min(output.limit(), output.position() + BUFFER_SIZE));
        output.position(chunk.limit());
        return chunk;
    }

    private void releaseOutput() {
        if (outputIndex >= 0 && codec != null) {
            codec.releaseOutputBuffer(outputIndex, false);
        }
        // Both fields are cleared even without a codec, so a later call cannot hand back a stale
        // index.
        outputIndex = -1;
        output = null;
    }
}
