package video.movieous.engine.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.List;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.util.MediaUtil;

/**
 * Joins MP4 clips end to end without re-encoding. The track formats and the rotation come from the
 * first clip; each clip's samples follow the previous clip's end.
 */
public class VideoCombiner {
    private static final String TAG = "VideoCombiner";
    private static final int MAX_SAMPLE_SIZE = 1024 * 1024;

    public interface CombineListener {
        void onCombineProcessing(int current, int sum);

        void onCombineFinished(boolean success, String file);
    }

    private final List<String> files;
    private final String outFile;
    private final CombineListener listener;

    public VideoCombiner(List<String> files, String outFile, CombineListener listener) {
        this.files = files;
        this.outFile = outFile;
        this.listener = listener;
    }

    public boolean combine() {
        boolean success = false;
        MediaMuxer muxer = null;
        try {
            MediaExtractor first = new MediaExtractor();
            first.setDataSource(files.get(0));
            MediaUtil.TrackInfo info = MediaUtil.getTrackInfo(first);
            first.release();
            if (info == null) {
                throw new IllegalArgumentException("no track in " + files.get(0));
            }
            muxer = new MediaMuxer(outFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(MediaUtil.getMetadata(files.get(0)).rotation);
            int videoTrack = info.videoFormat == null ? -1 : muxer.addTrack(info.videoFormat);
            int audioTrack = info.audioFormat == null ? -1 : muxer.addTrack(info.audioFormat);
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            long offsetUs = 0;
            for (int i = 0; i < files.size(); i++) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(files.get(i));
                MediaUtil.TrackInfo clip = MediaUtil.getTrackInfo(extractor);
                long endUs = offsetUs;
                if (clip != null) {
                    // One track at a time: select, copy, unselect.
                    if (videoTrack >= 0 && clip.videoTrackIndex >= 0) {
                        endUs = Math.max(endUs, copyTrack(extractor, clip.videoTrackIndex, muxer, videoTrack, buffer, bufferInfo, offsetUs));
                    }
                    if (audioTrack >= 0 && clip.audioTrackIndex >= 0) {
                        endUs = Math.max(endUs, copyTrack(extractor, clip.audioTrackIndex, muxer, audioTrack, buffer, bufferInfo, offsetUs));
                    }
                }
                extractor.release();
                offsetUs = endUs;
                if (listener != null) {
                    listener.onCombineProcessing(i + 1, files.size());
                }
            }
            muxer.stop();
            success = true;
        } catch (Exception e) {
            ULog.e(TAG, "combine failed: " + e);
        } finally {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    ULog.w(TAG, "muxer release: " + e);
                }
            }
        }
        if (listener != null) {
            listener.onCombineFinished(success, outFile);
        }
        return success;
    }

    // Copies one track; returns the time just after its last sample, offset included.
    private long copyTrack(MediaExtractor extractor, int track, MediaMuxer muxer, int muxerTrack,
                           ByteBuffer buffer, MediaCodec.BufferInfo info, long offsetUs) {
        extractor.selectTrack(track);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        long lastUs = -1;
        long frameUs = 0;
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            long timeUs = extractor.getSampleTime();
            if (lastUs >= 0 && timeUs > lastUs) {
                frameUs = timeUs - lastUs;
            }
            lastUs = Math.max(lastUs, timeUs);
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, size, offsetUs + timeUs, flags);
            muxer.writeSampleData(muxerTrack, buffer, info);
            if (!extractor.advance()) {
                break;
            }
        }
        extractor.unselectTrack(track);
        return lastUs < 0 ? offsetUs : offsetUs + lastUs + frameUs;
    }
}
