/*
 * Drives a time-based animation from a ValueAnimator used only as a clock, and ends it at the
 * length given by AnimationConfig rather than at the animator's own duration. Pausing cancels the
 * animator and records the elapsed time, and the animator's end callback then reports onPause.
 * Calling start again fires onResume and seeks back to the recorded time.
 */
package video.movieous.engine.image.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import video.movieous.engine.image.AnimationConfig;

public class ValueAnimationController implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, AnimationController {

    private AnimationConfig config;
    private final ValueAnimator animator;
    private AnimationListener listener;
    private boolean repeating;
    private boolean paused;
    private long pausedTime;

    public ValueAnimationController(AnimationConfig config) {
        this.config = config;
        animator = ValueAnimator.ofInt(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.addListener(this);
        // With this duration the animator never finishes by itself, so onAnimationUpdate alone
        // decides when the run ends.
        animator.setDuration(Long.MAX_VALUE);
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void pause() {
        if (paused) {
            return;
        }
        paused = true;
        // Saved so that the next start can seek back to it in onAnimationStart.
        pausedTime = animator.getCurrentPlayTime();
        animator.cancel();
    }

    @Override
    public void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // Ignores updates that arrive after cancel has begun.
        if (paused || !animator.isRunning()) {
            return;
        }
        long currentTime = animator.getCurrentPlayTime();
        if (currentTime >= config.getDuration()) {
            // The listeners are detached so that end() does not also fire onAnimationEnd, which
            // would report a second onEnd. They are reattached before any restart.
            this.animator.removeUpdateListener(this);
            this.animator.removeListener(this);
            this.animator.end();
            if (listener != null) {
                listener.onEnd();
            }
            this.animator.addUpdateListener(this);
            this.animator.addListener(this);
            if (repeating) {
                this.animator.start();
            }
        } else if (listener != null) {
            listener.onProgress((int) currentTime);
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        if (listener != null) {
            // The paused flag is still set here only when this start resumes a paused run.
            if (paused) {
                listener.onResume();
            } else {
                listener.onStart();
            }
        }
        if (paused) {
            // Seeks so that elapsed time continues from the pause point instead of from zero.
            this.animator.setCurrentPlayTime(pausedTime);
        }
        paused = false;
        pausedTime = 0;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (listener != null) {
            // After cancel, the animator also delivers this end callback, which is reported as a
            // pause.
            if (paused) {
                listener.onPause();
            } else {
                listener.onEnd();
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // This overwrites the value that pause() stored, using the play time read at cancel.
        pausedTime = animator.getCurrentPlayTime();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

}
