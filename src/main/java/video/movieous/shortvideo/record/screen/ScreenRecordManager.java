/*
 * Captures the screen by mirroring it through a virtual display onto an encoder input surface. The
 * asynchronous H.264 encoder's callbacks pass the output format and each encoded buffer to a
 * MuxerWrapper over a MediaMuxer writing outputPath. The encoder, its surface and the wrapper are
 * shared between those callbacks and the start and stop methods. Size, bitrate, frame rate and key
 * frame interval all come from a RecordConfig built from the options given to prepare.
 */
package video.movieous.shortvideo.record.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.URecordListener;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.transcode.MuxerWrapper;
import video.movieous.shortvideo.control.RecordConfig;
import video.movieous.shortvideo.util.FileHelper;

/**
 * Records the screen through MediaProjection into an H.264 encoder whose output is muxed into one
 * MP4 video track. Order of use: prepare, requestScreenRecord, handleActivityResult, startRecord,
 * stopRecord. stopRecord releases the encoder and its surface and prepares new ones for the next
 * recording.
 */
public final class ScreenRecordManager {
    private static final String TAG = "ScreenRecordManager";

    /**
     * Tags the capture-permission request so handleActivityResult accepts only the result of the
     * intent started by requestScreenRecord.
     */
    private static final int REQUEST_CODE = 2019;

    private Activity activity;

    private URecordListener recordListener;

    /**
     * True only after prepareEncoder succeeded; while false, isReady blocks requestScreenRecord
     * and startRecord.
     */
    private boolean prepared;
    private MediaCodec encoder;
    private Surface inputSurface;
    private RecordConfig config;
    //-- 录屏
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * Read from the activity's display metrics in prepare and passed to the virtual display.
     */
    private int densityDpi;

    //-- 混合器
    private MediaMuxer muxer;
    private MuxerWrapper muxerWrapper;
    private String outputPath;
    /**
     * Wall-clock start set in startRecord; stopRecord reports now minus this, so a start at 10000
     * and a stop at 13500 give 3500 ms.
     */
    private long startTimeMs;

    public void prepare(Activity activity, String outputPath, UAVOptions options) {
        this.activity = activity;
        this.outputPath = outputPath;
        densityDpi = activity.getResources().getDisplayMetrics().densityDpi;

        config = new RecordConfig();
        config.setOptions(options);

        // The encoder is created and configured here but not started; startRecord starts it only
        // once the muxer exists.
        prepared = prepareEncoder(config.getVideoWidth(), config.getVideoHeight(), config.getVideoBitrate(), config.getVideoFps(), config.getKeyframeInterval());
    }

    public void setRecordListener(URecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Returns false below Android 5.0, where MediaProjection is unavailable, and when prepare has
     * not run or its encoder setup failed.
     */
    private boolean isReady() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ULog.e(TAG, "failed to requestScreenRecord, Android version < LOLLIPOP !");
            return false;
        }

        if (!prepared || activity == null) {
            ULog.e(TAG, "please invoke prepare method first!");
        }
        return prepared && activity != null;
    }

    /**
     * 需要在 Activity 中调用此方法
     */
    public void requestScreenRecord() {
        if (!isReady()) {
            return;
        }

        ULog.i(TAG, "requestScreenRecord +");
        // projectionManager is kept because handleActivityResult needs it to turn the result into
        // a MediaProjection, so this must run first.
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        activity.startActivityForResult(intent, REQUEST_CODE);
        ULog.i(TAG, "requestScreenRecord -");
    }

    /**
     * 需要在 Activity 中调用此方法
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        ULog.i(TAG, "onActivityResult +");
        if (requestCode != REQUEST_CODE || data == null) {
            ULog.e(TAG, "param error, screen recorder init failed!");
            return false;
        }
        // For a result code other than RESULT_OK, such as a cancelled request, getMediaProjection
        // returns null, which the next check turns into false.
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            ULog.e(TAG, "something is wrong, screen recorder init failed!");
            return false;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ULog.i(TAG, "onActivityResult -");
        return true;
    }

    public void startRecord() {
        if (!isReady() || mediaProjection == null) {
            return;
        }

        // The muxer must exist before the encoder starts, because the encoder callbacks write to
        // muxerWrapper; without it nothing is started.
        if (!startMuxer()) {
            return;
        }
        encoder.start();
        // Android 14 and later refuse a capture whose projection has no callback registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        // Auto-mirror copies the default display's content into inputSurface at the configured
        // video size, not the screen's.
        virtualDisplay = mediaProjection.createVirtualDisplay(TAG + "-display", config.getVideoWidth(), config.getVideoHeight(),
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
        ULog.i(TAG, "created virtual display: " + virtualDisplay);
        startTimeMs = System.currentTimeMillis();
        if (recordListener != null) {
            recordListener.onRecordStart();
        }
    }

    public void stopRecord() {
        ULog.i(TAG, "stopRecord +");
        // 关闭屏幕录制
        {
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
        }
        // 停止编码器
        {
            // A released codec cannot be started again, so a fresh encoder and input surface are
            // prepared at once for the next startRecord, and prepared records whether that
            // succeeded.
            encoder.stop();
            encoder.release();
            inputSurface.release();
            prepared = prepareEncoder(config.getVideoWidth(), config.getVideoHeight(), config.getVideoBitrate(), config.getVideoFps(), config.getKeyframeInterval());
        }
        // 停止混合器
        {
            // Stopping the encoder first ends its output callbacks before the muxer they write
            // into is finalized.
            stopMuxer();
        }
        ULog.i(TAG, "stopRecord -");
        // startTimeMs stays 0 until a startRecord has run, so a stop without any start reports
        // nothing.
        if (recordListener != null && startTimeMs > 0) {
            recordListener.onRecordStop();
            recordListener.onRecordFinish(outputPath, System.currentTimeMillis() - startTimeMs);
        }
    }

    private boolean startMuxer() {
        try {
            FileHelper.prepareFile(outputPath);
            // An IOException from here makes startRecord return before the encoder is started.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxerWrapper = new MuxerWrapper(muxer);
            // One of the two tracks is missing; only video is recorded.
            muxerWrapper.setMissingTrackCount(1); // 只需要录制一条轨道
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void stopMuxer() {
        // Nulled after the stop, so a second stopMuxer call does nothing.
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }

    private boolean prepareEncoder(int videoWidth, int videoHeight, int videoBitrate, int videoFps, int keyFrameInterval) {
        // 准备相关配置
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight); // 设置保存内容为视频
        // The surface color format means frames arrive through createInputSurface instead of
        // queued input buffers, which is why onInputBufferAvailable only logs.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFps);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, videoFps);
        // The key frame interval is in seconds for KEY_I_FRAME_INTERVAL.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        // 准备编码器
        try{
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC); // 具体用于编码h.264视频
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Setting the callback before configure puts the codec in asynchronous mode, so all
        // encoded data arrives through these callbacks.
        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                ULog.v(TAG, "onInputBufferAvailable : " + codec.getCodecInfo());
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                ULog.v(TAG, "onOutputBufferAvailable : " + info.toString());
                // Each encoded buffer goes to the wrapper as a video sample and is then returned
                // to the codec without rendering.
                muxerWrapper.writeSampleData(MuxerWrapper.TrackType.VIDEO, codec.getOutputBuffer(index), info);
                codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                ULog.e(TAG, "onError : " + e.getMessage());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                ULog.i(TAG, "onOutputFormatChanged : " + format.getString(MediaFormat.KEY_MIME));
                // The wrapper exists only after startMuxer, so a format change before recording
                // starts is not passed on.
                if (muxerWrapper != null)
                    muxerWrapper.setTrackFormat(MuxerWrapper.TrackType.VIDEO, codec.getOutputFormat());
            }
        });

        // 使配置的编码器绑定录制屏幕所需的 Surface
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface can only be created after configure and before start; the virtual
        // display made in startRecord renders into it.
        inputSurface = encoder.createInputSurface();
        ULog.i(TAG, "prepareEncoder is OK");
        return true;
    }
}
