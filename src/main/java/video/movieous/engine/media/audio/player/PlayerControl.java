/*
 * Playback operations that AudioPlayer implements on top of a MediaPlayer.
 */
package video.movieous.engine.media.audio.player;

public interface PlayerControl {
    void     start();

    void     seekTo(int position);

    void     setDataSource(String dataSource);

    void     pause();

    void     release();

    boolean isPlaying();

    String getDataSource();


}
