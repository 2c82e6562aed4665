/*
 * Builder that makes a camera the source of a filter pipeline. createFilter builds one CameraInput
 * on first use and returns that same instance afterwards. getAspectRatio divides preview height by
 * width, matching CameraInput's swapped output size. recordTo and applyFilter call the base
 * builder methods and cast the result to CameraSource so chains keep the subtype, and the
 * overridden setOutput and apply forward to them.
 */
package video.movieous.engine.camera;

import android.hardware.Camera;

import video.movieous.engine.Filter;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.FilterSpec;
import video.movieous.engine.core.env.RenderEnvironment;

public class CameraSource extends Filter.FilterBuilder {

    private Camera camera;
    private Camera.Size previewSize;

    private CameraInput input;

    public CameraSource(Camera camera, Camera.Size previewSize) {
        this.camera = camera;
        this.previewSize = previewSize;
    }

    @Override
    public BaseFilter createFilter(RenderEnvironment environment) {
        // Only the environment passed on the first call is used; later calls return the cached
        // input and ignore their argument.
        if (input == null) {
            input = new CameraInput(environment, camera, previewSize);
        }
        return input;
    }

    @Override
    public float getAspectRatio(RenderEnvironment environment) {
        // A 1280x720 preview gives 720 / 1280 = 0.5625.
        return previewSize.height * 1.0f / previewSize.width;
    }

    @Override
    public Filter.FilterBuilder setOutput(String path, boolean encodeVideo, boolean encodeAudio) {
        return recordTo(path, encodeVideo, encodeAudio);
    }

    @Override
    public Filter.FilterBuilder apply(FilterSpec filterSpec) {
        return applyFilter(filterSpec);
    }

    public CameraSource recordTo(String path, boolean encodeVideo, boolean encodeAudio) {
        return (CameraSource) super.setOutput(path, encodeVideo, encodeAudio);
    }

    public CameraSource applyFilter(FilterSpec filterSpec) {
        return (CameraSource) super.apply(filterSpec);
    }
}
