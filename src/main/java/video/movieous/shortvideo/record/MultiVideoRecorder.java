/*
 * Records a split-screen composite of a looping video from a Uri and the live camera, reusing
 * VideoRecorder's camera handling. setUriSource, setVideoLayout and setScaleType must come before
 * the pipeline is first built, because createSplitFilter reads the source, layout, ratio and scale
 * type only once. createRenderManager, called from VideoRecorder when a camera opens, builds the
 * two-input split filter the first time and afterwards only swaps the new camera into the existing
 * camera pipeline. cameraIndex records which of the two inputs is the camera.
 */
package video.movieous.shortvideo.record;

import android.hardware.Camera;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.Filter;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.split.HorizontalSplitFilter;
import video.movieous.engine.split.TwoInputFilter;
import video.movieous.engine.split.VerticalSplitFilter;
import video.movieous.engine.video.player.IMediaPlayer;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.UMultiVideoRecordManager;

public class MultiVideoRecorder extends VideoRecorder {
    private Filter.FilterBuilder uriSource;
    private Filter.FilterBuilder cameraSource;
    private UMultiVideoRecordManager.VideoLayout videoLayout = UMultiVideoRecordManager.VideoLayout.LEFT;
    private float splitRatio = 0.5f;
    private TwoInputFilter layoutRender;
    private int scaleType = 1002;
    private int cameraIndex = 1;

    @Override
    public void init(UTextureView textureView) {
        super.init(textureView);
        // Set after super.init so it replaces the tag VideoRecorder.init assigns.
        TAG = "MultiVideoRecordManager";
    }

    public void setUriSource(Uri uri) {
        uriSource = Filter.from(uri)
                .setLooping(true)
                .setOnPreparedListener(player -> onPlayerPrepared(player));
    }

    private void onPlayerPrepared(IMediaPlayer player) {
        updateLayout();
    }

    /**
     * Only read when the split filter is created; once layoutRender exists, later calls change
     * nothing on screen.
     */
    public void setVideoLayout(UMultiVideoRecordManager.VideoLayout layout, float ratio) {
        videoLayout = layout;
        splitRatio = ratio;
    }

    public void setScaleType(int type) {
        scaleType = type;
    }

    @Override
    protected void createRenderManager() {
        ULog.i(TAG, "createRenderManager");
        // Needs an open camera; the size is the one chosen in VideoRecorder.setupCameraParameters.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        cameraSource = Filter.create(camera, previewSize);
        if (layoutRender == null) {
            // createSplitFilter also assigns renderManager, which findRecorder and the listener
            // setup below rely on.
            layoutRender = createSplitFilter();
            findRecorder();
            layoutRender.getSources().get(cameraIndex).setListener(this);
        } else {
            // Later camera opens, such as after switchCamera, keep the filter and replace only the
            // camera pipeline's input.
            layoutRender.getPipelines().get(cameraIndex)
                    .setInput(cameraSource.createFilter(textureView));
        }

        updateLayout();
    }

    private void updateLayout() {
        ULog.i(TAG, "update layout");

        layoutRender.applyFirstInput();
        layoutRender.applySecondInput();
    }

    private boolean isHorizontalLayout() {
        return videoLayout == UMultiVideoRecordManager.VideoLayout.LEFT || videoLayout == UMultiVideoRecordManager.VideoLayout.RIGHT;
    }

    private TwoInputFilter createSplitFilter() {
        List<Filter.FilterBuilder> inputs = new ArrayList<>();
        // LEFT and BOTTOM put the video first and the camera second; RIGHT and TOP reverse the
        // order, and cameraIndex follows.
        if (videoLayout == UMultiVideoRecordManager.VideoLayout.LEFT || videoLayout == UMultiVideoRecordManager.VideoLayout.BOTTOM) {
            inputs.add(uriSource);
            inputs.add(cameraSource);
            cameraIndex = 1;
        } else {
            inputs.add(cameraSource);
            inputs.add(uriSource);
            cameraIndex = 0;
        }
        TwoInputFilter twoInputFilter;
        if (isHorizontalLayout()) {
            twoInputFilter = new HorizontalSplitFilter();
            // LEFT uses the ratio as given and RIGHT its complement; for example RIGHT with 0.3
            // sets the factor to 0.7. TOP and BOTTOM below work the same way.
            twoInputFilter.setFactor(videoLayout == UMultiVideoRecordManager.VideoLayout.LEFT ? splitRatio : 1 - splitRatio);
        } else {
            twoInputFilter = new VerticalSplitFilter();
            twoInputFilter.setFactor(videoLayout == UMultiVideoRecordManager.VideoLayout.TOP ? splitRatio : 1 - splitRatio);
        }
        ULog.i(TAG, "out size: " + config.getVideoWidth() + "*" + config.getVideoHeight());
        // The output size comes from the recording config, not from the camera preview size.
        twoInputFilter.setSize(config.getVideoWidth(), config.getVideoHeight());
        twoInputFilter.setScaleMode(scaleType);
        renderManager = Filter.create(inputs, twoInputFilter)
                .setOutput(getOutputPath(), true, true)
                .setTextureView(textureView);
        return twoInputFilter;
    }
}
