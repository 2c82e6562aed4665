// Stand-in for the GL renderer: a filter stage with settable shaders, downstream targets and an
// optional frame listener. After drawing it hands its texture to each target.
package video.movieous.engine.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import video.movieous.engine.UVideoFrameListener;

public class BaseFilter extends FrameSize {
    private final List<BaseFilter> targets = new CopyOnWriteArrayList<>();
    private String vertexShader;
    private String fragmentShader;
    private UVideoFrameListener listener;

    public void setVertexShader(String shader) {
        vertexShader = shader;
    }

    public void setFragmentShader(String shader) {
        fragmentShader = shader;
    }

    @Override
    protected String getVertexShader() {
        return vertexShader != null ? vertexShader : super.getVertexShader();
    }

    @Override
    protected String getFragmentShader() {
        return fragmentShader != null ? fragmentShader : super.getFragmentShader();
    }

    /**
     * Empty in this stub: the sizes and scale mode are dropped, so the pipeline's setRenderSize
     * scales nothing.
     */
    public void setRenderArea(int contentWidth, int contentHeight, int areaWidth, int areaHeight, int scaleMode) {
    }

    public void addTarget(BaseFilter target) {
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    public void removeTarget(BaseFilter target) {
        targets.remove(target);
    }

    public void setListener(UVideoFrameListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFrameDrawn() {
        super.onFrameDrawn();
        int texture = textureId;
        if (listener != null) {
            texture = listener.onDrawFrame(texture, getWidth(), getHeight());
        }
        for (BaseFilter target : targets) {
            target.processFrame(texture, this);
        }
    }
}
