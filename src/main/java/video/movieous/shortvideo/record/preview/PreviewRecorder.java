package video.movieous.shortvideo.record.preview;

import android.text.TextUtils;
import android.view.View;

import video.movieous.engine.Filter;
import video.movieous.engine.base.utils.DefaultPaths;
import video.movieous.engine.view.glview.GLViewHost;
import video.movieous.shortvideo.control.BaseRecordManager;

/**
 * Plays a file into a GL preview view through the shared record-manager machinery.
 */
public class PreviewRecorder extends BaseRecordManager {
    private GLViewHost previewView;

    public void setInputPath(String inputPath) {
        // The given path is stored in outputPath, which checkAudioReady reads as the input.
        this.outputPath = inputPath;
    }

    public void bindView(GLViewHost view) {
        this.previewView = view;
        ((View)view).post(this::createAudioPlayer);
    }

    private void createAudioPlayer() {
        checkAudioReady();
    }

    private void checkAudioReady() {
        renderManager = Filter.create(previewView)
                .setOutput(TextUtils.isEmpty(outputPath) ? DefaultPaths.getDefaultPath() : outputPath, true, true)
                .setTextureView(textureView).setVideoFrameListener(this);

        findRecorder();
    }

    @Override
    public int getCurrentTimeMs() {
        // Always 0; this class does not report a recording time.
        return 0;
    }

    @Override
    public boolean shouldStartAudio() {
        return true;
    }
}
