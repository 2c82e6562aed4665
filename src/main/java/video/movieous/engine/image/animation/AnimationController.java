/*
 * Defines a start and pause contract for an animation that reports start, pause, resume, end and
 * elapsed milliseconds to one listener.
 */
package video.movieous.engine.image.animation;

public interface AnimationController {

    interface AnimationListener {
        void onStart();

        void onPause();

        void onResume();

        void onEnd();

        void onProgress(int currentTimeMillis);
    }

    void start();

    void setListener(AnimationListener listener);

    void pause();

}
