/*
 * Records a GL view host into a video file by wrapping it in a Filter-built render manager and
 * then finding the recorder through the base class. bindView stores the host and posts setup to
 * the view's message queue, so the render manager exists only after that post runs, and outputPath
 * should be set before then.
 */
package video.movieous.shortvideo.record.preview;

import android.text.TextUtils;
import android.view.View;

import video.movieous.engine.Filter;
import video.movieous.engine.base.utils.DefaultPaths;
import video.movieous.engine.view.glview.GLViewHost;
import video.movieous.shortvideo.control.BaseRecordManager;

/**
 * Records a GL-hosted view into a file through the shared record-manager machinery.
 */
public class PreviewRecorder extends BaseRecordManager {
    private GLViewHost recordView;

    public void setOutputPath(String outputPath) {
        // The given path is stored in outputPath, which createRenderManager and startRecording
        // record into.
        this.outputPath = outputPath;
    }

    public void bindView(GLViewHost view) {
        this.recordView = view;
        ((View)view).post(this::setupRenderManager);
    }

    private void setupRenderManager() {
        createRenderManager();
    }

    private void createRenderManager() {
        // A null or empty outputPath falls back to DefaultPaths.getDefaultPath().
        renderManager = Filter.create(recordView)
                .setOutput(TextUtils.isEmpty(outputPath) ? DefaultPaths.getDefaultPath() : outputPath, true, true)
                .setTextureView(textureView).setVideoFrameListener(this);

        findRecorder();
    }

    @Override
    public int getCurrentTimeMs() {
        // A fixed position of 0, with isPlaying always true.
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }
}
