// Stand-in for the GL renderer: the host that owns the render thread and draws on request.
package video.movieous.engine.core.env;

public interface GLEnvironment {
    void requestRender();
}
