/*
 * Places audio clips on a video timeline and plays or mixes whichever clip covers a given time.
 * For preview, position callbacks find the covering clip and drive one shared player, starting it
 * at the clip's own start offset. For export, setupMixers builds one decoder-mixer per clip, and
 * mixAudioFrame mixes the covering clip's audio into each frame buffer. Only one mixer is active
 * at a time, and switching clips releases the previous one. setupMixers must run after the clips
 * are added and before any frame is mixed.
 */
package video.movieous.shortvideo.audiomix;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.UAudioMixClip;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.audio.AudioConvertManager;
import video.movieous.engine.media.audio.player.AudioPlayer;
import video.movieous.engine.media.audio.player.PlayerControl;
import video.movieous.shortvideo.UVideoPlayListener;

public class AudioClipManager implements UVideoPlayListener {
    /**
     * One mixer per clip, in the same order as clips; it stays null until setupMixers first runs.
     */
    private List<AudioConvertManager> mixers;
    /**
     * The mixer that mixerFor last enabled, so a later switch can rewind and release it.
     */
    private AudioConvertManager currentMixer;

    /**
     * Copied into each mixer only when setupMixers builds it, so a later change needs another
     * setupMixers.
     */
    private float volume = 1;

    /**
     * Set when the player is started for a clip, so repeated positions inside that clip do not
     * restart it.
     */
    private boolean playing;

    private List<UAudioMixClip> clips = new ArrayList<>();

    private PlayerControl player = new AudioPlayer();

    public void addClip(UAudioMixClip clip){
        ULog.i("AudioClipManager", "add mix audio file: " + clip.path);
        clips.add(clip);
    }

    public void removeClip(UAudioMixClip clip){
        clips.remove(clip);
    }

    public void clear(){
        clips.clear();
        if (mixers!=null){
            releaseMixers();
            // Emptied after releasing, so that setupMixers starts again from an empty list.
            mixers.clear();
        }
    }

    public void setVolume(float volume){
        this.volume = volume;
    }

    public void pause(){
        // The next position inside a clip starts it again.
        playing = false;
        if (player.isPlaying()) {
            ULog.i("AudioClipManager", "pause");
            player.pause();
        }
    }

    public void release(){
        ULog.i("AudioClipManager", "release");
        player.release();
        if (currentMixer != null) {
            currentMixer.rewind();
            currentMixer.release();
        }
        if (mixers != null) {
            releaseMixers();
        }
    }

    // Releases the decoder of every clip, not only the current one.
    private void releaseMixers() {
        for (AudioConvertManager mixer : mixers) {
            mixer.release();
        }
    }

    @Override
    public void onPositionChanged(int pos) {
        UAudioMixClip clip = findClipAt(pos);
        if (clip == null) {
            pause();
        } else {
            // Restarts only if playback stopped or the covering clip has a different file;
            // otherwise the running playback is left alone.
            if (!playing || !clip.path.equals(player.getDataSource())) {
                ULog.i("AudioClipManager", "start new audio play:pos = " + pos + ", file = " + clip.path);
                playing = true;

                player.setDataSource(clip.path);
                player.seekTo(clip.startMs);
                player.start();

            }
        }
    }

    @Override
    public void onCompletion() {
        playing = false;
    }

    // First clip whose range in the video covers the position, or null.
    private UAudioMixClip findClipAt(int pos) {
        UAudioMixClip result = null;
        for (UAudioMixClip clip : clips) {
            ULog.d("AudioClipManager", "curr pos = " + pos + ", clip: start = " + clip.startMs + ", duration = " + clip.durationMs);
            // Both ends are inclusive: a clip at 1000 ms lasting 500 ms covers 1000 through 1500.
            // If a second clip starts at 1500, the clip listed first wins at that instant.
            if (clip.startMsInVideo <= pos && clip.startMsInVideo + clip.durationMs >= pos) {
                ULog.d("AudioClipManager", "get path: " + clip.path);
                result = clip;
                break;
            }
        }
        return result;
    }

    public void setupMixers(int sampleRate,int channelCount){
        if (mixers != null){
            releaseMixers();
            mixers.clear();
        } else {
            mixers = new ArrayList<>();
        }

        if (currentMixer != null){
            currentMixer.rewind();
            currentMixer.release();
            currentMixer = null;
        }
        // Each mixer inherits the current volume; each clip's own volume is set separately as its
        // mix volume.
        for(UAudioMixClip clip : clips){
            AudioConvertManager mixer = new AudioConvertManager();
            mixer.setOriginFormat(sampleRate,channelCount,16,8192);
            mixer.setupDecoder(clip.path,false);
            mixer.setVolume(volume);
            mixer.setMixVolume(clip.volume);
            mixers.add(mixer);
        }
    }

    public void mixAudioFrame(ByteBuffer sample,int size,long pts){
        // Frame timestamps are divided by 1000 to give milliseconds, e.g. 2,500,000 becomes 2500.
        long ptsInMs = pts / 1000;
        ULog.d("AudioClipManager", "onAudioFrameAvailable, pts = " + ptsInMs);
        UAudioMixClip clipMix = findClipAt((int) ptsInMs);
        // Frames outside every clip's range are left unchanged.
        if (clipMix == null) {
            return;
        }

        AudioConvertManager mixer = mixerFor(clipMix);
        // The frame buffer is passed as both source and destination, so the clip's audio is
        // written into it in place.
        mixer.mix(sample,sample,size);

    }
    private AudioConvertManager mixerFor(UAudioMixClip clip){
        // Mixers are kept in the same order as clips, so a clip added or removed after
        // setupMixers has no matching mixer until setupMixers runs again.
        AudioConvertManager mixer = mixers.get(clips.indexOf(clip));
        // The switch runs only when the covering clip changes, not on every frame.
        if (!mixer.equals(currentMixer)){
            ULog.i("AudioClipManager", "start mix: " + clip.path);
            //释放掉之前播放的clip
            if (currentMixer != null) {
                currentMixer.rewind();
                currentMixer.release();
            }
            //change the startTime inside the mixer.
            mixer.seekTo(clip.startMs);
            currentMixer = mixer;
            currentMixer.enableMixing();
        }
        return mixer;
    }
}
