/*
 * Derives recording settings from an optional UAVOptions. Each getter reads one option key and
 * falls back to a built-in default when options are null or the key is absent. The encode size
 * comes from a table indexed by sizeLevel, with width and height swapped according to the current
 * screen orientation; setOptions refreshes sizeLevel from the new options.
 */
package video.movieous.shortvideo.control;

import android.content.res.Configuration;
import android.media.AudioFormat;
import android.text.TextUtils;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UConstants;
import video.movieous.engine.UConstants.VIDEO_RECORD_SIZE_LEVEL;
import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.DefaultPaths;
import video.movieous.shortvideo.util.FileHelper;

public class RecordConfig {
    private long maxDuration;

    private UAVOptions options;
    /**
     * The default comes from a constant and is replaced by the "record-size-level" option.
     */
    private VIDEO_RECORD_SIZE_LEVEL sizeLevel = UConstants.RECORD_SIZE_LEVEL;

    public RecordConfig() {
        maxDuration = 15000L;
    }

    public void setOptions(UAVOptions options) {
        this.options = options;
        sizeLevel = updateSizeLevel();
    }

    public UAVOptions getOptions() {
        return options;
    }

    /**
     * 更新sizeLevel
     */
    public VIDEO_RECORD_SIZE_LEVEL updateSizeLevel() {
        // The option holds an ordinal, which must be a valid index into
        // VIDEO_RECORD_SIZE_LEVEL.values(). Without the option, the current level is kept.
        int value = getIntOption("record-size-level", sizeLevel.ordinal());
        sizeLevel = UConstants.VIDEO_RECORD_SIZE_LEVEL.values()[value];
        return sizeLevel;
    }


    public int getVideoWidth() {
        Configuration mConfiguration = BaseUtils.getContext().getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        boolean isPortrait = (ori == Configuration.ORIENTATION_PORTRAIT);
        // Portrait takes table column 1 as the width and landscape takes column 0. getVideoHeight
        // does the opposite, so the two values swap when orientation changes.
        int defaultWidth = isPortrait ? UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][1] : UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][0];
        return getIntOption("video-width", defaultWidth);
    }

    public int getVideoHeight() {
        Configuration mConfiguration = BaseUtils.getContext().getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        boolean isPortrait = (ori == Configuration.ORIENTATION_PORTRAIT);
        int defaultHeight = isPortrait ? UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][0] : UConstants.VIDEO_ENCODE_SIZE[sizeLevel.ordinal()][1];
        return getIntOption("video-height", defaultHeight);
    }

    public int getVideoFps() {
        return getIntOption("video-fps", 30);
    }

    public int getVideoBitrate() {
        // The default is 4,000,000.
        return getIntOption("video-bitrate", 4000 * 1000);
    }

    public int getKeyframeInterval() {
        return getIntOption("video-keyframe-interval", 1);
    }

    public int getAudioSampleRate() {
        return getIntOption("audio-sample-rate", 44100);
    }

    public int getAudioChannelConfig() {
        return getIntOption("audio-channel-config", AudioFormat.CHANNEL_IN_STEREO);
    }

    public int getAudioChannelCount() {
        // Any configuration other than CHANNEL_IN_STEREO counts as 1 channel.
        return getAudioChannelConfig() == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    /**
     * A new file name with a millisecond timestamp is made on each call, in the cache-dir option's
     * directory (prepared here; it must end with a separator) or else in the default cache directory.
     */
    public String getOutputPath() {
        String cacheDir = getStringOption("cache-dir", null);
        if (TextUtils.isEmpty(cacheDir)) {
            cacheDir = DefaultPaths.getCacheDir();
        } else {
            FileHelper.prepareFile(cacheDir + "1.mp4");
        }
        return cacheDir + "movieous_rececord_" + System.currentTimeMillis() + ".mp4";
    }

    private int getIntOption(String key, int defValue) {
        if (options == null) {
            return defValue;
        }
        return options.optInt(key, defValue);
    }

    private String getStringOption(String key, String defValue) {
        if (options == null) {
            return defValue;
        }
        return options.optString(key, defValue);
    }

}
