package video.movieous.engine.media.record;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.URecordListener;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.FrameSize;

/**
 * Filter that passes each processed frame's texture on to the current video encoder and owns the
 * record session.
 */
public class Recorder extends BaseFilter {
    /**
     * In this class, videoEncoder is set only through setVideoEncoder, which this listener calls
     * when a VideoEncoder stage is added or removed.
     */
    private final MediaStage.StageListener stageListener = new MediaStage.StageListener() {
        @Override
        public void onStageAdded(MediaStage mediaStage) {
            if (mediaStage instanceof VideoEncoder) {
                setVideoEncoder((VideoEncoder) mediaStage);
            }
        }

        @Override
        public void onStageRemoved(MediaStage mediaStage) {
            // A finished session's encoder is not the one a newer session draws into.
            if (mediaStage == videoEncoder) {
                setVideoEncoder(null);
            }
        }

        @Override
        public void onStageStopped(MediaStage mediaStage) {
            // Any stage stopping stops the whole session it belongs to.
            mediaStage.session.stop();
        }
    };

    private boolean encodeVideo;
    private boolean encodeAudio;

    private AudioEffect audioEffect;
    private AudioCapture audioCapture;
    private VideoEncoder videoEncoder;
    private UAudioFrameListener audioListener;
    private URecordListener recordListener;
    private String path;
    private UAVOptions options;
    private RecordSession session;

    public Recorder(String path, boolean encodeVideo, boolean encodeAudio) {
        this.path = path;
        this.encodeVideo = encodeVideo;
        this.encodeAudio = encodeAudio;
    }

    @Override
    public void processFrame(int texture, FrameSize size) {
        super.processFrame(texture, size);

        try {
            // The encoder's window is updated only when the texture id changes; every frame is then
            // drawn into it. Errors are swallowed so that a failed encoder update does not break
            // the filter chain.
            if (videoEncoder != null && texture != videoEncoder.getTextureId()) {
                videoEncoder.updateTexture(texture);
            }
            if (videoEncoder != null) {
                videoEncoder.frameAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRecordListener(URecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setVideoEncoder(VideoEncoder videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAudioListener(UAudioFrameListener audioListener) {
        this.audioListener = audioListener;
        // audioCapture exists only after startRecord with audio enabled. A listener set later is
        // forwarded to it here.
        if (audioCapture != null) {
            audioCapture.setAudioListener(audioListener);
        }
    }

    public void setOptions(UAVOptions options) {
        this.options = options;
    }

    public boolean isRecording() {
        return session != null && session.isRunning();
    }

    public boolean startRecord() {
        try {
            ULog.i("startRecord: " + path);
            // Each call creates a new session and replaces the reference to the previous one,
            // which is stopped first so that it still finishes its file.
            stop();
            session = new RecordSession(path);
            if (encodeVideo) {
                // The instance is not stored here. videoEncoder is assigned only when the listener
                // reports the stage as added.
                new VideoEncoder(session, stageListener, options);
            }
            if (encodeAudio) {
                audioCapture = new AudioCapture(session, stageListener);
                audioCapture.setAudioEffect(audioEffect);
                audioCapture.setAudioListener(audioListener);
                // This must come after audioCapture is assigned, because applyAudioOptions returns
                // early while it is null. With no options set, the capture keeps its own settings.
                applyAudioOptions();
            }
            session.setRecordListener(recordListener);
            session.start();
            // Returns false whenever anything above throws.
            return session.isStarted();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void stop() {
        if (session != null) {
            session.stop();
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // A recording in progress ends, so the microphone and codecs are let go.
        stop();
        try {
            if (videoEncoder != null) {
                videoEncoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyAudioOptions() {
        if (options == null || audioCapture == null) {
            return;
        }
        // Defaults used when an option is absent: 44100 Hz, stereo input, 96000 bps, microphone
        // source.
        audioCapture.setSampleRate(options.optInt("audio-sample-rate", 44100));
        audioCapture.setChannelConfig(options.optInt("audio-channel-config", AudioFormat.CHANNEL_IN_STEREO));
        audioCapture.setBitrate(options.optInt("audio-bitrate", 96 * 1000));
        audioCapture.setAudioSource(options.optInt("audio-source", MediaRecorder.AudioSource.MIC));
    }
}
