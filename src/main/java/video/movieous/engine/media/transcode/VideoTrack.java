/*
 * Transcodes one video track through the GPU. setup starts the encoder with an input surface and
 * makes an EGL window surface on it current on the calling thread. It also points the decoder at a
 * Surface built on the listener's SurfaceTexture. Each drain call runs three stages: encoder
 * output goes to the sample writer, decoder output is rendered to the SurfaceTexture and drawn
 * into the encoder by the listener, and extractor samples go into the decoder. The SurfaceTexture
 * callback and awaitFrame hand off each frame through frameAvailable under frameLock. setup must
 * come before drain, and release must come last.
 */
package video.movieous.engine.media.transcode;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.env.EglEnvironment;
import video.movieous.engine.media.util.MediaCodecBuffers;

/**
 * Video path: extractor to decoder, decoded frames onto the listener's SurfaceTexture, the listener
 * draws them into the encoder's input surface, then encoder to muxer.
 */
public class VideoTrack extends TrackTranscoder {
    /**
     * How long a rendered decoder frame may wait for the SurfaceTexture callback before it is
     * skipped.
     */
    private static final long FRAME_WAIT_MS = 500;

    private final FrameListener frameListener;
    private final Object frameLock = new Object();
    /**
     * Set on the callback's thread and cleared by awaitFrame; only touched while holding
     * frameLock.
     */
    private boolean frameAvailable;
    private Surface inputSurface;
    private Surface decoderSurface;
    private EglEnvironment eglEnv;
    private EglEnvironment.EglWindowSurface windowSurface;

    public VideoTrack(MediaExtractor extractor, int trackIndex, MediaFormat targetFormat,
                      MuxerWrapper muxer, FrameListener frameListener) {
        super(extractor, trackIndex, targetFormat, muxer);
        this.frameListener = frameListener;
        logTag = "VideoTrackTranscoder";
    }

    @Override
    public void setup() throws IOException {
        super.setup();
        // MediaCodec only allows an input surface to be created before start().
        inputSurface = encoder.createInputSurface();
        encoder.start();
        encoderStarted = true;
        if (inputSurface != null) {
            // The pipeline draws on this thread into the encoder's surface.
            eglEnv = new EglEnvironment(EGL14.eglGetCurrentContext(), false);
            windowSurface = eglEnv.createWindowSurface(inputSurface);
            // Drawing by the listener and swapBuffers in drainDecoder go to whatever EGL surface
            // is current, so this must stay current on the draining thread.
            windowSurface.makeCurrent();
        }

        SurfaceTexture surfaceTexture = frameListener.getSurfaceTexture();
        if (surfaceTexture != null) {
            // Fires once the decoder's frame reaches the texture; notifyAll wakes awaitFrame.
            surfaceTexture.setOnFrameAvailableListener(st -> {
                synchronized (frameLock) {
                    frameAvailable = true;
                    frameLock.notifyAll();
                }
            });
            // Without a SurfaceTexture this stays null, and the decoder is configured with no
            // output surface.
            decoderSurface = new Surface(surfaceTexture);
        }
        MediaFormat format = extractor.getTrackFormat(trackIndex);
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, decoderSurface, null, 0);
        decoder.start();
        decoderStarted = true;
    }

    @Override
    public boolean drain() {
        boolean progress = false;
        // Stages run downstream first, so encoder output is emptied before new frames are drawn
        // into it. Status 0 means nothing, 1 means retry and 2 means a buffer was handled. The
        // decoder loop repeats only on 1, so each drain renders at most one frame.
        while (drainEncoder() != 0) {
            progress = true;
        }
        int status;
        do {
            status = drainDecoder();
            if (status != 0) {
                progress = true;
            }
        } while (status == 1);
        while (drainExtractor(0) != 0) {
            progress = true;
        }
        return progress;
    }

    @Override
    public void release() {
        // The superclass is released first, then the EGL surface, its environment and both
        // Surfaces, each nulled so a second release skips it.
        super.release();
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglEnv != null) {
            eglEnv.release();
            eglEnv = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (decoderSurface != null) {
            decoderSurface.release();
            decoderSurface = null;
        }
    }

    private int drainDecoder() {
        if (decoderEos) return 0;
        int result = decoder.dequeueOutputBuffer(bufferInfo, 0);
        if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        }
        if (result < 0) {
            return 1;
        }
        // Without an input surface the track is finished at this point; otherwise
        // signalEndOfInputStream later makes drainEncoder see the encoder's own end-of-stream
        // buffer.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            ULog.i(logTag, "video decoder eos, track index = " + trackIndex);
            decoderEos = true;
            if (inputSurface == null) {
                // Without an input surface no frame can reach the encoder, so the track ends here.
                encoderEos = true;
            } else {
                encoder.signalEndOfInputStream();
            }
        }
        // With render true, releaseOutputBuffer sends the frame to the decoder's surface; empty
        // buffers such as the end-of-stream one are never rendered.
        boolean render = bufferInfo.size > 0 && inputSurface != null;
        decoder.releaseOutputBuffer(result, render);
        // If the wait fails, the frame is not drawn into the encoder and is lost for the output.
        if (render && awaitFrame()) {
            frameListener.onFrameAvailable(bufferInfo.presentationTimeUs);
            // EGL takes nanoseconds, so 33366 µs becomes 33,366,000 ns; this timestamps the frame
            // the encoder receives.
            EGLExt.eglPresentationTimeANDROID(EGL14.eglGetCurrentDisplay(),
                    EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), bufferInfo.presentationTimeUs * 1000);
            windowSurface.swapBuffers();
        }
        return 2;
    }

    private boolean awaitFrame() {
        synchronized (frameLock) {
            // The remaining time is recomputed after each wakeup, so spurious or early wakeups
            // still end at the 500 ms deadline.
            long end = System.currentTimeMillis() + FRAME_WAIT_MS;
            while (!frameAvailable) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    ULog.w(logTag, "frame wait timed out");
                    return false;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            // Consuming the flag makes the next frame wait for its own callback.
            frameAvailable = false;
            return true;
        }
    }

    private int drainEncoder() {
        if (encoderEos) return 0;
        int result = encoder.dequeueOutputBuffer(bufferInfo, 0);
        if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return 0;
        }
        if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The sample writer gets the track format before any sample of this track.
            encoderFormat = encoder.getOutputFormat();
            sampleWriter.setTrackFormat(MuxerWrapper.TrackType.VIDEO, encoderFormat);
            return 1;
        }
        if (result < 0) {
            return 1;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            ULog.i(logTag, "video encoder eos, track index = " + trackIndex);
            encoderEos = true;
            // The end-of-stream buffer's size is zeroed so it is never written as a sample.
            bufferInfo.set(0, 0, 0, bufferInfo.flags);
        }
        // Codec config buffers and samples failing isAfterTrimStart are dropped. Their buffers are
        // still released below.
        if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                && isAfterTrimStart(bufferInfo.presentationTimeUs)) {
            ByteBuffer encodedData = MediaCodecBuffers.getOutputBuffer(encoder, result);
            sampleWriter.writeSampleData(MuxerWrapper.TrackType.VIDEO, encodedData, bufferInfo);
            lastPtsUs = bufferInfo.presentationTimeUs;
        }
        encoder.releaseOutputBuffer(result, false);
        return 2;
    }
}
