// Stand-in for the GL renderer: a view that a filter builder binds its pipeline to.
package video.movieous.engine.core.env;

public interface RenderEnvironment extends GLEnvironment {
}
