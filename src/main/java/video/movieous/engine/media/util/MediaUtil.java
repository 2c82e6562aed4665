/*
 * Reads facts about media files and rewrites MP4 files for fast start. getMetadata combines
 * MediaMetadataRetriever tags (size, rotation, duration) with the first audio track found by
 * getTrackInfo, leaving unreadable fields at 0. The format builders make AVC and AAC encoder
 * formats, and getVideoThumbs samples frames in a TaskExecutor task. fastStartMp4 scans the
 * top-level boxes, reads moov into memory, and patches its chunk offsets through patchOffsets when
 * moov follows mdat. It then writes moov in front of mdat.
 */
package video.movieous.engine.media.util;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import video.movieous.engine.base.callback.SingleCallback;
import video.movieous.engine.base.task.TaskExecutor;
import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.ULog;

/**
 * Media file facts (metadata, tracks, thumbnails), codec formats, and the MP4 fast-start rewrite.
 */
public class MediaUtil {
    private static final String TAG = "MediaUtil";

    public static class Metadata {
        public int width;
        public int height;
        // degrees
        public int rotation;
        // milliseconds
        public long duration;
        public int sampleRate;
        public int channelCount;
    }

    public static class TrackInfo {
        public MediaFormat videoFormat;
        public MediaFormat audioFormat;
        /**
         * -1 marks a track kind that was not found.
         */
        public int videoTrackIndex = -1;
        public int audioTrackIndex = -1;
    }

    /**
     * Never null: what cannot be read stays 0.
     */
    public static Metadata getMetadata(String path) {
        Metadata metadata = new Metadata();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            // parseInt maps a missing or non-numeric tag to 0.
            metadata.width = parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            metadata.height = parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            metadata.rotation = parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            metadata.duration = parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            ULog.e(TAG, "retriever failed: " + path + ", " + e);
        } finally {
            // The retriever's own release failure is only logged, so the extractor step still
            // runs.
            release(mmr);
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            TrackInfo info = getTrackInfo(extractor);
            // info is null when the file has neither video nor audio, leaving sampleRate and
            // channelCount at 0.
            if (info != null && info.audioFormat != null) {
                metadata.sampleRate = getInt(info.audioFormat, MediaFormat.KEY_SAMPLE_RATE);
                metadata.channelCount = getInt(info.audioFormat, MediaFormat.KEY_CHANNEL_COUNT);
            }
        } catch (Exception e) {
            ULog.e(TAG, "extractor failed: " + path + ", " + e);
        } finally {
            extractor.release();
        }
        return metadata;
    }

    /**
     * The first video and the first audio track; null when the extractor has neither.
     */
    public static TrackInfo getTrackInfo(MediaExtractor extractor) {
        TrackInfo info = new TrackInfo();
        // The first track of each kind wins; tracks without a mime type are skipped.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }
            if (info.videoFormat == null && mime.startsWith("video/")) {
                info.videoFormat = format;
                info.videoTrackIndex = i;
            } else if (info.audioFormat == null && mime.startsWith("audio/")) {
                info.audioFormat = format;
                info.audioTrackIndex = i;
            }
        }
        return info.videoFormat == null && info.audioFormat == null ? null : info;
    }

    public static MediaFormat createVideoFormat(int width, int height, int bitrate, int fps, int profile, int colorFormat) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // AVC encoders refuse a format without a key frame interval; callers may override it.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // A profile of 0 or less leaves profile and level to the encoder; otherwise the level is
        // fixed at AVC 4.1.
        if (profile > 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        }
        return format;
    }

    public static MediaFormat createAudioFormat(int sampleRate, int channelConfig, int channelCount, int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // Input buffers of up to 16384 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        return format;
    }

    /**
     * Delivers count frames evenly spaced over [startMs, endMs], scaled to width x height, as
     * (bitmap, time in ms) on a background thread. A frame that cannot be read comes as null.
     */
    public static void getVideoThumbs(final Uri uri, final int count, final long startMs, final long endMs,
                                      final int width, final int height, final boolean keyframe,
                                      final SingleCallback callback) {
        TaskExecutor.execute(new TaskExecutor.Task("", 0L, "") {
            @Override
            public void doWork() {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(BaseUtils.getContext(), uri);
                    // Integer division drops the remainder. For 0–10000 ms and count 4, interval
                    // is 3333, giving 0, 3333, 6666 and 9999. A count of 1 gives only startMs, and
                    // a count of 0 delivers nothing.
                    long interval = count > 1 ? (endMs - startMs) / (count - 1) : 0;
                    // A sync frame is faster to fetch but may sit far from timeMs; OPTION_CLOSEST
                    // decodes to the exact time.
                    int option = keyframe ? MediaMetadataRetriever.OPTION_CLOSEST_SYNC : MediaMetadataRetriever.OPTION_CLOSEST;
                    for (int i = 0; i < count; i++) {
                        long timeMs = startMs + i * interval;
                        // getFrameAtTime takes microseconds.
                        Bitmap bitmap = mmr.getFrameAtTime(timeMs * 1000, option);
                        // Frames are scaled only when both sizes are positive; otherwise the frame
                        // keeps its own size.
                        if (bitmap != null && width > 0 && height > 0) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        }
                        // An exception ends the loop, so frames after a failure are not delivered
                        // at all.
                        callback.onSingleCallback(bitmap, timeMs);
                    }
                } catch (Exception e) {
                    ULog.e(TAG, "getVideoThumbs failed: " + e);
                } finally {
                    release(mmr);
                }
            }
        });
    }

    /**
     * Rewrites an MP4 with its moov box ahead of mdat, so it can play while downloading; the chunk
     * offsets (stco/co64) are moved by the size of moov. 0 on success.
     */
    public static int fastStartMp4(String in, String out) {
        try (RandomAccessFile src = new RandomAccessFile(in, "r")) {
            long length = src.length();
            long moovPos = -1, moovSize = 0, mdatPos = -1;
            long pos = 0;
            while (pos + 8 <= length) {
                src.seek(pos);
                // The 32-bit size is read unsigned. A size of 1 means a 64-bit size follows the
                // type, and 0 means the box runs to end of file.
                long size = src.readInt() & 0xffffffffL;
                int type = src.readInt();
                if (size == 1) {
                    size = src.readLong();
                } else if (size == 0) {
                    size = length - pos;
                }
                // Returns -1 when a size is below the 8-byte header or passes the file end.
                if (size < 8 || pos + size > length) {
                    ULog.e(TAG, "fastStartMp4: broken box at " + pos);
                    return -1;
                }
                // A later moov replaces an earlier one, while only the first mdat is kept.
                if (type == box("moov")) {
                    moovPos = pos;
                    moovSize = size;
                } else if (type == box("mdat") && mdatPos < 0) {
                    mdatPos = pos;
                }
                pos += size;
            }
            if (moovPos < 0 || mdatPos < 0) {
                ULog.e(TAG, "fastStartMp4: no moov or mdat in " + in);
                return -2;
            }
            if (moovSize > Integer.MAX_VALUE) {
                return -1;
            }
            byte[] moov = new byte[(int) moovSize];
            src.seek(moovPos);
            src.readFully(moov);
            // Moving moov before mdat pushes the media data back by moovSize. Example: mdat at 32,
            // moov at 1032 with size 200; a chunk offset of 40 becomes 240. When moov already
            // comes first the shift is 0 and the output has the input's layout.
            long shift = moovPos > mdatPos ? moovSize : 0;
            if (shift > 0 && !patchOffsets(ByteBuffer.wrap(moov), 0, moov.length, shift)) {
                ULog.e(TAG, "fastStartMp4: chunk offset out of range");
                return -3;
            }
            // Everything before the first of the two boxes is copied unchanged.
            long insertAt = Math.min(moovPos, mdatPos);
            try (OutputStream dst = new FileOutputStream(out)) {
                copy(src, 0, insertAt, dst);
                dst.write(moov);
                if (moovPos > mdatPos) {
                    // Order when moov followed mdat: head, moov, mdat up to the old moov, then
                    // whatever came after moov.
                    copy(src, mdatPos, moovPos - mdatPos, dst);
                    copy(src, moovPos + moovSize, length - moovPos - moovSize, dst);
                } else {
                    copy(src, moovPos + moovSize, length - moovPos - moovSize, dst);
                }
            }
            return 0;
        } catch (IOException e) {
            ULog.e(TAG, "fastStartMp4 failed: " + e);
            // Results: 0 ok, -1 I/O or box size error, -2 missing moov or mdat, -3 a 32-bit offset
            // would overflow.
            return -1;
        }
    }

    // Walks the boxes in [start, end) of moov down to stbl and adds shift to every chunk offset.
    private static boolean patchOffsets(ByteBuffer moov, int start, int end, long shift) {
        // Recurses only into the container boxes on the path to stbl; other boxes are skipped by
        // their size. A size of 1 takes the 64-bit size truncated to int and a 16-byte header.
        int pos = start;
        while (pos + 8 <= end) {
            int size = moov.getInt(pos);
            int type = moov.getInt(pos + 4);
            int header = 8;
            if (size == 1) {
                size = (int) moov.getLong(pos + 8);
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) {
                return false;
            }
            if (type == box("moov") || type == box("trak") || type == box("mdia")
                    || type == box("minf") || type == box("stbl")) {
                if (!patchOffsets(moov, pos + header, pos + size, shift)) {
                    return false;
                }
            } else if (type == box("stco") || type == box("co64")) {
                boolean wide = type == box("co64");
                // stco and co64 are full boxes: 4 bytes of version and flags after the header,
                // then the entry count at +12 and entries from +16.
                int count = moov.getInt(pos + 12);
                int entry = pos + 16;
                for (int i = 0; i < count; i++) {
                    if (wide) {
                        moov.putLong(entry, moov.getLong(entry) + shift);
                        entry += 8;
                    } else {
                        long value = (moov.getInt(entry) & 0xffffffffL) + shift;
                        // A 32-bit offset past 0xffffffff cannot be stored, so the rewrite fails
                        // with -3.
                        if (value > 0xffffffffL) {
                            return false;
                        }
                        moov.putInt(entry, (int) value);
                        entry += 4;
                    }
                }
            }
            pos += size;
        }
        return true;
    }

    private static int box(String type) {
        // Packs four ASCII characters big-endian, matching how readInt and getInt read a box type.
        return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
    }

    private static void copy(RandomAccessFile src, long from, long count, OutputStream dst) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        src.seek(from);
        while (count > 0) {
            // Reads at most 64 KiB per pass; an early end of file throws EOFException.
            int n = src.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) {
                throw new EOFException();
            }
            dst.write(buffer, 0, n);
            count -= n;
        }
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int getInt(MediaFormat format, String key) {
        // A missing key reads as 0.
        return format.containsKey(key) ? format.getInteger(key) : 0;
    }

    private static void release(MediaMetadataRetriever mmr) {
        try {
            mmr.release();
        } catch (Exception e) {
            ULog.w(TAG, "retriever release: " + e);
        }
    }
}
