// Stand-in for the GL renderer: the factories of the input builders, and the builder that wires
// an input, its filters and the recorder into a render pipeline bound to a view.
package video.movieous.engine;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.camera.CameraSource;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.EnvironmentState;
import video.movieous.engine.core.FilterSpec;
import video.movieous.engine.core.FrameSize;
import video.movieous.engine.core.env.RenderEnvironment;
import video.movieous.engine.image.ImageFilter;
import video.movieous.engine.media.record.Recorder;
import video.movieous.engine.multi.FilterGroup;
import video.movieous.engine.split.TwoInputFilter;
import video.movieous.engine.video.VideoBuilder;
import video.movieous.engine.view.UTextureView;
import video.movieous.engine.view.glview.GLViewHost;

public class Filter {

    public static ImageFilter fromBitmap(Bitmap bitmap) {
        return new ImageFilter(bitmap);
    }

    public static CameraSource create(Camera camera, Camera.Size previewSize) {
        return new CameraSource(camera, previewSize);
    }

    public static VideoBuilder from(Uri uri) {
        return new VideoBuilder(uri);
    }

    public static FilterGroup create(List<FilterBuilder> inputs, TwoInputFilter filter) {
        return new FilterGroup(inputs, filter);
    }

    /**
     * A source whose frames are the drawing of the given view, sized like the view.
     */
    public static FilterBuilder create(GLViewHost host) {
        final View view = (View) host;
        final BaseFilter input = new BaseFilter();
        return new FilterBuilder() {
            @Override
            public BaseFilter createFilter(RenderEnvironment environment) {
                input.setSize(view.getWidth(), view.getHeight());
                return input;
            }

            @Override
            public float getAspectRatio(RenderEnvironment environment) {
                return view.getHeight() == 0 ? 1f : view.getWidth() * 1f / view.getHeight();
            }
        };
    }

    public static abstract class FilterBuilder {
        private final List<FrameSize> filters = new ArrayList<>();

        /**
         * Builds the input filter for the host; implementations build it once and reuse it.
         */
        public abstract BaseFilter createFilter(RenderEnvironment environment);

        public abstract float getAspectRatio(RenderEnvironment environment);

        /**
         * Records the pipeline's output to the file through a recorder stage.
         */
        public FilterBuilder setOutput(String path, boolean encodeVideo, boolean encodeAudio) {
            filters.add(new Recorder(path, encodeVideo, encodeAudio));
            return this;
        }

        public FilterBuilder apply(FilterSpec spec) {
            filters.add(spec);
            return this;
        }

        /**
         * Creates the pipeline with this builder's input and filters and installs it as the
         * view's renderer.
         */
        public EnvironmentState setTextureView(UTextureView view) {
            EnvironmentState state = new EnvironmentState();
            state.setInput(createFilter(view));
            for (FrameSize filter : filters) {
                state.addFilter(filter);
            }
            view.setRenderer(state);
            return state;
        }
    }
}
