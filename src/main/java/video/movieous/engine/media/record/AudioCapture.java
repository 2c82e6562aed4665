/*
 * Runs as a MediaStage that reads 16-bit PCM from AudioRecord in 4096-byte chunks on the stage
 * thread and queues it into an AAC encoder. Each chunk goes to the optional UAudioFrameListener
 * before it is encoded. Timestamps come from the count of frames read since recording began, not
 * from the clock per chunk. Once stopRequested is set, recording stops, an end of stream is
 * queued, and drain runs until the encoder's last sample has reached the session. onPrepare reads
 * the settings at prepare and record reads them when the thread starts, so setters take effect
 * only before those points.
 */
package video.movieous.engine.media.record;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.transcode.MuxerWrapper;
import video.movieous.engine.media.util.MediaCodecBuffers;
import video.movieous.engine.media.util.MediaUtil;

/**
 * Records 16-bit PCM from the microphone, hands each chunk to the listener (which may change it in
 * place, e.g. to mix music in) and encodes it to AAC for the session.
 */
public class AudioCapture extends MediaStage {
    private static final String TAG = "AudioCapture";
    private static final int CHUNK_SIZE = 4096;

    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private int bitrate = 96 * 1000;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Set from other threads while the record loop reads it, so it is volatile and copied to a
     * local before each use.
     */
    private volatile UAudioFrameListener audioListener;

    public AudioCapture(RecordSession session, StageListener listener) {
        super(session, listener, MuxerWrapper.TrackType.AUDIO);
    }

    public void setAudioEffect(AudioEffect audioEffect) {
    }

    public void setAudioListener(UAudioFrameListener audioListener) {
        this.audioListener = audioListener;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    private int getChannelCount() {
        // Any config other than CHANNEL_IN_STEREO counts as one channel.
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    @Override
    protected void onPrepare() throws IOException {
        MediaFormat format = MediaUtil.createAudioFormat(sampleRate, channelConfig, getChannelCount(), bitrate);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void record() {
        // Bytes per frame: two bytes per sample per channel, so 4 for stereo and 2 for mono.
        int frameBytes = 2 * getChannelCount();
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // Takes at least four chunks or the platform minimum, rounded up to whole frames; for
        // example a minimum of 17001 in mono gives (17001 + 1) / 2 * 2 = 17002.
        int bufferSize = (Math.max(minSize, CHUNK_SIZE * 4) + frameBytes - 1) / frameBytes * frameBytes;
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // An AudioRecord that did not initialize is sent down the same failure path as a
            // thrown error.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            ULog.e(TAG, "AudioRecord failed: " + e);
            // The listener gets AudioRecord.ERROR and record returns before drain ever runs, so
            // the stage ends without an output format and the session stops waiting for this
            // track.
            notifyFailed(AudioRecord.ERROR);
            if (audioRecord != null) {
                audioRecord.release();
            }
            return;
        }
        // Base for every pts of this recording, in microseconds.
        long startUs = System.nanoTime() / 1000;
        long frames = 0;
        byte[] pcm = new byte[CHUNK_SIZE];
        while (!stopRequested) {
            int size = audioRecord.read(pcm, 0, CHUNK_SIZE);
            // A negative read is an error code, which goes to the listener; the loop breaks and
            // the stream is still ended below.
            if (size < 0) {
                ULog.e(TAG, "AudioRecord read failed: " + size);
                notifyFailed(size);
                break;
            }
            if (size == 0) {
                continue;
            }
            // For example, at 44100 Hz after 44100 frames, the next chunk's pts is startUs +
            // 1000000.
            long ptsUs = startUs + frames * 1000000L / sampleRate;
            UAudioFrameListener l = audioListener;
            if (l != null) {
                // The listener gets a view of the same array that encode reads next, so changes it
                // makes end up in the AAC stream.
                l.onAudioFrameAvailable(ByteBuffer.wrap(pcm, 0, size), size, ptsUs);
            }
            encode(pcm, size, ptsUs, false);
            // Frames advance only after encoding, so each chunk's pts is the time of its first
            // frame; a 4096-byte stereo chunk adds 1024.
            frames += size / frameBytes;
            // A non-blocking drain moves encoded samples to the session while recording goes on.
            drain(0);
        }
        audioRecord.stop();
        audioRecord.release();
        // The end of stream is stamped just past the last recorded frame.
        encode(null, 0, startUs + frames * 1000000L / sampleRate, true);
        // Each drain waits up to 10 ms until the flagged buffer has come out.
        while (!drain(TIMEOUT_US)) {
            // wait for the end of stream to come out of the encoder
        }
    }

    // Queues size bytes of pcm into as many encoder input buffers as needed, or the end of stream.
    private void encode(byte[] pcm, int size, long ptsUs, boolean endOfStream) {
        int frameBytes = 2 * getChannelCount();
        int offset = 0;
        // With endOfStream set, size is 0, so the loop runs until an input buffer is free to carry
        // the flag.
        while (offset < size || endOfStream) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // When no input buffer is free, output is drained before trying again.
                drain(0);
                continue;
            }
            if (endOfStream) {
                codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            ByteBuffer input = MediaCodecBuffers.getInputBuffer(codec, index);
            input.clear();
            // Only whole frames that fit are copied; for example 4096 stereo bytes into buffers of
            // capacity 2050 go as two pieces of 2048.
            int length = Math.min(size - offset, input.capacity() / frameBytes * frameBytes);
            input.put(pcm, offset, length);
            // Each piece is stamped after the frames before it; the second 2048-byte stereo piece
            // at 44100 Hz starts 512 frames, 11609 µs, later.
            codec.queueInputBuffer(index, 0, length, ptsUs + offset / frameBytes * 1000000L / sampleRate, 0);
            offset += length;
        }
    }

    private void notifyFailed(int code) {
        // Local copy so a concurrent setAudioListener(null) cannot null it between the check and
        // the call.
        UAudioFrameListener l = audioListener;
        if (l != null) {
            l.onAudioRecordFailed(code);
        }
    }
}
