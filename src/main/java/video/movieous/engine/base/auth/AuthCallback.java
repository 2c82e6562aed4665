/*
 * Callback interface that receives a message when authorization fails.
 */
package video.movieous.engine.base.auth;

public interface AuthCallback {
    void onAuthError(String message);
}
