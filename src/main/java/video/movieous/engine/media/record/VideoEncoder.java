package video.movieous.engine.media.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.media.transcode.MuxerWrapper;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.shortvideo.control.RecordConfig;

/**
 * H.264 encoder stage fed through its input surface: the RenderHandler draws the recorder's texture
 * into that surface once per frame.
 */
public class VideoEncoder extends MediaStage {
    private final UAVOptions options;
    private Surface inputSurface;
    private RenderHandler renderHandler;
    private volatile boolean framesRequested;

    public VideoEncoder(RecordSession session, StageListener listener, UAVOptions options) {
        super(session, listener, MuxerWrapper.TrackType.VIDEO);
        this.options = options;
    }

    @Override
    protected void onPrepare() throws IOException {
        // Size, bitrate, frame rate and keyframe interval come from a RecordConfig built from the
        // options.
        RecordConfig config = new RecordConfig();
        config.setOptions(options);
        MediaFormat format = MediaUtil.createVideoFormat(config.getVideoWidth(), config.getVideoHeight(),
                config.getVideoBitrate(), config.getVideoFps(), 0,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getKeyframeInterval());
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface is created between configure and start, as MediaCodec requires.
        inputSurface = codec.createInputSurface();
        renderHandler = RenderHandler.create("VideoEncoder");
    }

    public int getTextureId() {
        return renderHandler.getTextureId();
    }

    /**
     * Binds the texture to the encoder's surface; call on the GL thread that owns the texture.
     */
    public void updateTexture(int texId) {
        if (inputSurface == null) {
            return;
        }
        renderHandler.setWindow(inputSurface, texId);
    }

    /**
     * Draws the bound texture into the encoder once.
     */
    public void frameAvailable() {
        // Frames are only requested once a texture is bound; framesRequested tells record whether
        // anything was drawn.
        if (renderHandler.getTextureId() >= 0) {
            framesRequested = true;
            renderHandler.requestFrame();
        }
    }

    @Override
    protected void record() {
        boolean endSignalled = false;
        // Each drain waits up to TIMEOUT_US; the loop ends once the end of stream comes out.
        while (!drain(TIMEOUT_US)) {
            if (stopRequested && !endSignalled) {
                if (!framesRequested) {
                    // Nothing was drawn, so no end of stream would come out of the encoder.
                    return;
                }
                // Surface input is ended with signalEndOfInputStream rather than an end-of-stream
                // buffer.
                codec.signalEndOfInputStream();
                endSignalled = true;
            }
        }
    }

    @Override
    protected void onRelease() {
        // The render handler is quit before the surface it draws into is released.
        renderHandler.quit();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
