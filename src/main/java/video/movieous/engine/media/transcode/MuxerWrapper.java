package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.base.utils.ULog;

/**
 * Starts the MediaMuxer once the formats of all expected tracks are known. Samples written before
 * that are copied and written in order after the start. Stopping and releasing the muxer is left to
 * the owner.
 */
public class MuxerWrapper {
    private static final String TAG = "MuxerWrapper";

    public enum TrackType { VIDEO, AUDIO }

    private final MediaMuxer muxer;
    private final List<Sample> pending = new ArrayList<>();
    /**
     * Both tracks are expected until setMissingTrackCount says otherwise.
     */
    private int expectedTracks = 2;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoIndex = -1;
    private int audioIndex = -1;
    private boolean started;

    public MuxerWrapper(MediaMuxer muxer) {
        this.muxer = muxer;
    }

    /**
     * Of the two tracks, n are not going to come: the muxer waits for 2 - n formats.
     */
    public synchronized void setMissingTrackCount(int n) {
        // n = 1 makes the muxer start on the first format that arrives.
        expectedTracks = 2 - n;
        startIfReady();
    }

    public synchronized void setTrackFormat(TrackType type, MediaFormat format) {
        if (type == TrackType.VIDEO) {
            videoFormat = format;
        } else {
            audioFormat = format;
        }
        startIfReady();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void writeSampleData(TrackType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Codec config reaches the muxer through the track format, not as a sample.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        if (started) {
            muxer.writeSampleData(type == TrackType.VIDEO ? videoIndex : audioIndex, buffer, info);
            return;
        }
        // The codec buffer goes back to the codec right after this call, so it is copied.
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        ByteBuffer src = buffer.duplicate();
        src.limit(info.offset + info.size).position(info.offset);
        copy.put(src).flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        // The copy holds only the sample, so its offset is 0.
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        pending.add(new Sample(type, copy, copyInfo));
    }

    private void startIfReady() {
        int known = (videoFormat != null ? 1 : 0) + (audioFormat != null ? 1 : 0);
        // Never starts without a format, even when no track is expected.
        if (started || known == 0 || known < expectedTracks) {
            return;
        }
        if (videoFormat != null) {
            // Tracks go in before start; a track with no format is left out.
            videoIndex = muxer.addTrack(videoFormat);
        }
        if (audioFormat != null) {
            audioIndex = muxer.addTrack(audioFormat);
        }
        muxer.start();
        started = true;
        ULog.i(TAG, "muxer started, tracks = " + known + ", queued samples = " + pending.size());
        // Queued samples are written in arrival order, each with its own timestamp.
        for (Sample sample : pending) {
            muxer.writeSampleData(sample.type == TrackType.VIDEO ? videoIndex : audioIndex, sample.data, sample.info);
        }
        pending.clear();
    }

    private static class Sample {
        final TrackType type;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info;

        Sample(TrackType type, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.type = type;
            this.data = data;
            this.info = info;
        }
    }
}
