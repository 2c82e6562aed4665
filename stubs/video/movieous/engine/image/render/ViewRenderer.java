// Stand-in for the GL renderer of the photo movie (see the class comment); it draws no pixels.
package video.movieous.engine.image.render;

import video.movieous.engine.view.UImageRenderView;

/**
 * Stand-in for the GL renderer bound to a UImageRenderView: the output size is the view's, and
 * each drawn frame asks the view to redraw.
 */
public class ViewRenderer extends Renderer {

    private final UImageRenderView view;

    public ViewRenderer(UImageRenderView view) {
        this.view = view;
    }

    @Override
    public int getWidth() {
        return view.getWidth();
    }

    @Override
    public int getHeight() {
        return view.getHeight();
    }

    @Override
    public void drawFrame(int timeMs) {
        super.drawFrame(timeMs);
        view.postInvalidate();
    }
}
