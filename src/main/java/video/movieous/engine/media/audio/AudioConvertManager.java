/*
 * Mixes decoded music into frames of recorded PCM audio. setOriginFormat gives the recorded format
 * and sets up the mixer; setupDecoder then opens the music file, sizes the buffers from both
 * formats and sets up a resampler from the file's format to the recorded one. Each mix call tops
 * up resampleBuffer by decoding and resampling just enough, then blends desLen bytes of the
 * recorded frame and the music, each scaled by its own volume, into des. The initialized and
 * mixEnabled flags gate the public controls, and the synchronized methods share the decoder,
 * converter and buffers.
 */
package video.movieous.engine.media.audio;

import java.nio.ByteBuffer;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.audio.decoder.AudioDecoder;
import video.movieous.engine.media.audio.converter.AudioConverter;

public class AudioConvertManager {
    private AudioDecoder decoder = new AudioDecoder();
    private AudioConverter converter = new AudioConverter();
    private float volume = 1.0f;
    private float mixVolume = 1.0f;
    private boolean mixEnabled;
    private boolean initialized;
    // decoded pcm data buffer
    private ByteBuffer decodedBuffer;
    // resampled buffer
    private ByteBuffer resampleBuffer;
    /**
     * Start point in microseconds set by seekTo; rewind returns the decoder here at end of file.
     */
    private long positionUs;
    // decoded audio bytes per second
    private int decodedBytesPerSecond;
    // origin audio format
    private int originSampleRate;
    private int originChannels;
    private int originSampleSize;
    /**
     * Bytes in one recorded frame handed to the mixer, used to size the buffers in setupDecoder.
     */
    private int originBufferSize;
    private int originBytesPerSecond;

    public AudioConvertManager() {
    }

    public synchronized boolean setupDecoder(String filePath, boolean loop) {
        // Dropping any previous file first lets this be called again to switch music.
        decoder.release();
        if (!decoder.setup(filePath, loop)) {
            ULog.e("AudioConvertManager", "setup decoder failed, file: " + filePath);
            return false;
        }
        int sampleRate = decoder.getSampleRate();
        int channels = decoder.getChannels();
        int sampleSize = decoder.getSampleSize();
        // Example: 44100 Hz stereo 16-bit gives 44100 * 2 * 2 = 176400 bytes per second.
        decodedBytesPerSecond = sampleRate * channels * (sampleSize / 8);
        ULog.i("AudioConvertManager", "music file: sampleRate:" + sampleRate
                + " channels:" + channels + " sampleSize:" + sampleSize
                + " bps:" + decodedBytesPerSecond);
        int decodedSize = decoder.getBufferSize();
        int originSize = toOriginBytes(decodedSize);
        // Number of decoder chunks that cover one recorded frame: if 4096 decoded bytes map to
        // 2048 origin bytes and a frame is 4096 bytes, count is 2. Both buffers hold twice that
        // many chunks.
        int count = (int) Math.ceil(originBufferSize * 1.0 / originSize);
        decodedBuffer = ByteBuffer.allocateDirect(decodedSize * count * 2);
        resampleBuffer = ByteBuffer.allocateDirect(originSize * count * 2);
        // A zero limit means no resampled bytes are waiting, so the first mix call decodes.
        resampleBuffer.limit(0);
        // The target format here and the size math above come from setOriginFormat, so that must
        // run first.
        initialized = converter.initResampler(sampleRate, channels, sampleSize, originSampleRate,
                originChannels, originSampleSize);
        // A new music file is mixed in until disableMixing or its end turns mixing off.
        mixEnabled = initialized;
        ULog.i("AudioConvertManager", "mDecodedBuffer:" + decodedBuffer.capacity()
                + " mResampleBuffer:" + resampleBuffer.capacity() + ", initResampler = " + initialized);
        return initialized;
    }

    public boolean enableMixing() {
        if (!isReady()) {
            return false;
        }
        mixEnabled = true;
        return true;
    }

    public boolean disableMixing() {
        if (!isReady()) {
            return false;
        }
        mixEnabled = false;
        return true;
    }

    public boolean rewind() {
        // Turning mixing off first means that after end of file, mix leaves frames untouched until
        // enableMixing is called; the decoder restarts at the last seekTo position, or zero if
        // seekTo was never called.
        if (disableMixing()) {
            decoder.seekTo(positionUs);
            return true;
        }
        return false;
    }

    public boolean seekTo(long timeMs) {
        if (!isReady()) {
            return false;
        }
        // Example: 1500 ms becomes 1500000 us.
        positionUs = timeMs * 1000L;
        decoder.seekTo(positionUs);
        return true;
    }

    public void setVolumes(float volume, float mixVolume) {
        this.volume = volume;
        this.mixVolume = mixVolume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setMixVolume(float mixVolume) {
        this.mixVolume = mixVolume;
    }

    /**
     * Reflects whichever of initMixer or initResampler ran last.
     */
    private boolean isReady() {
        if (!initialized) {
            ULog.w("AudioConvertManager", "file for mixing not setup yet!!!");
        }
        return initialized;
    }

    public synchronized void setOriginFormat(int sampleRate, int channels, int sampleSize, int bufferSize) {
        originSampleRate = sampleRate;
        originChannels = channels;
        originSampleSize = sampleSize;
        originBufferSize = bufferSize;
        originBytesPerSecond = sampleRate * channels * (sampleSize / 8);
        // Overwrites the flag that setupDecoder set, so a later call here alone decides readiness.
        initialized = converter.initMixer(bufferSize);
        ULog.i("AudioConvertManager", "origin audio data: sampleRate:" + sampleRate
                + " channels:" + channels + " sampleSize:"+sampleSize
                + ", initResampler = " + initialized);
    }

    public synchronized void release() {
        ULog.i("AudioConvertManager", "destroy +");
        decoder.release();
        converter.releaseResampler();
        converter.releaseMixer();
        ULog.i("AudioConvertManager", "destroy -");
    }

    private int toDecodedBytes(int originBytes) {
        // Scales by the byte-rate ratio: 1024 origin bytes at 88200 bytes per second need 1024 /
        // 88200 * 176400 = 2048 decoded bytes.
        return (int) ((originBytes * 1.0f) / originBytesPerSecond * decodedBytesPerSecond);
    }

    private int toOriginBytes(int decodedBytes) {
        return (int) ((decodedBytes * 1.0) / decodedBytesPerSecond * originBytesPerSecond);
    }

    public synchronized void mix(ByteBuffer origin, ByteBuffer des, int desLen) {
        // With mixing off the frame stays as recorded; every caller mixes in place.
        if (!mixEnabled) {
            return;
        }
        int remaining = resampleBuffer.remaining();
        // A positive value means the leftover resampled bytes cannot fill this frame.
        int need = desLen - remaining;

        ULog.d("AudioConvertManager", "remaining:" + remaining
                + " in:" + desLen + " need:" + need);

        if (need > 0) {
            // need decode more
            int needDecode = toDecodedBytes(need);
            ULog.d("AudioConvertManager", "need decode byte count: " + needDecode);
            decodedBuffer.clear();
            int count = 0;
            // Whole decoder chunks are taken, so count can end above needDecode; the resample
            // below uses count, not needDecode.
            for (; count < needDecode; ) {
                ByteBuffer decodedData = decoder.getDecodedData();
                // End of file also turns mixing off through rewind, so this is the last frame
                // mixed until enableMixing is called.
                if (decodedData == null) {
                    ULog.i("AudioConvertManager", "returns null means EOF, stop it.");
                    rewind();
                    // pad the rest with silence
                    decodedBuffer.put(ByteBuffer.allocateDirect(needDecode - count));
                    count = needDecode;
                    break;
                }
                int len = decodedData.remaining();
                ULog.d("AudioConvertManager", "decoded data size:" + len);
                count += len;
                decodedBuffer.put(decodedData);
                decoder.releaseDecodedData();
            }

            // move the unconsumed resampled bytes to the front
            int startPos = resampleBuffer.position();
            resampleBuffer.position(0);
            resampleBuffer.put(resampleBuffer.duplicate().position(startPos));

            int expectOriginBufSize = toOriginBytes(count);
            // Writes after the moved leftovers, starting at offset remaining, and asks for count
            // bytes' worth in the recorded format.
            int result = converter.resample(decodedBuffer, 0, count,
                    resampleBuffer, remaining, expectOriginBufSize);
            ULog.d("AudioConvertManager", "resample: count = " + result + ", expect = " + expectOriginBufSize);
            resampleBuffer.position(0);
            // Exposes the leftovers plus the new output from the start of the buffer for the mix
            // below.
            resampleBuffer.limit(remaining + result);
        }

        converter.mix(origin, origin.position(), volume,
                resampleBuffer, resampleBuffer.position(), mixVolume,
                des, des.position(), originSampleSize, desLen);

        // Consumes exactly one frame of music; bytes past the new position carry over to the next
        // call.
        resampleBuffer.position(resampleBuffer.position() + desLen);
    }

}
