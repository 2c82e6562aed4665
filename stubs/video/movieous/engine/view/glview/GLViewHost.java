// Stand-in for the GL renderer: marks a View whose drawing is recorded as a pipeline's source.
package video.movieous.engine.view.glview;

public interface GLViewHost {
}
