/*
 * Plays a set of images as an animated slideshow in a render view and records that slideshow to an
 * MP4 file. init builds the one ImagePlayer and renderer that every other method uses, so init
 * must run first. setImages turns the paths into load tasks and starts looping playback once the
 * player reports it is prepared. combine rebuilds playback with another transition type from the
 * images already loaded. saveVideo pauses the preview and records a separate copy of the same
 * animation to a file in the Movies folder or the cache folder.
 */
package video.movieous.shortvideo.edit;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.task.TaggedHandler;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.image.AnimationConfig;
import video.movieous.engine.image.ConfigFactory;
import video.movieous.engine.image.ImagePlayer;
import video.movieous.engine.image.UPhotoMovieType;
import video.movieous.engine.image.animation.AnimationController;
import video.movieous.engine.image.encoder.Recorder;
import video.movieous.engine.image.loader.ImageTask;
import video.movieous.engine.image.loader.ImageTaskGroup;
import video.movieous.engine.image.loader.UriImageTask;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.render.ViewRenderer;
import video.movieous.engine.view.UImageRenderView;

public class ImageCombineManager implements AnimationController.AnimationListener {

    private static final String TAG = "ImageCombineManager";
    private UImageRenderView renderView;
    private Context context;
    private Renderer renderer;
    private ImagePlayer player;
    /**
     * Built from the current images and movieType; combine and saveVideo read their image loader
     * from it, so setImages must have run before either is called.
     */
    private AnimationConfig movieConfig;
    private String audioPath;
    /**
     * Transition used when no type has been chosen yet; startCombine replaces it with each type
     * passed in.
     */
    private UPhotoMovieType movieType = UPhotoMovieType.HORIZONTAL_TRANS;

    /**
     * The application context is kept rather than the caller's context, which may be an activity.
     */
    public void init(final Context context, UImageRenderView renderView) {
        this.context = context.getApplicationContext();
        this.renderView = renderView;
        initRender();
    }

    public void resume() {
        player.start();
        renderView.onResume();
    }

    public void pause() {
        player.pause();
        renderView.onPause();
    }

    public void setAudioPath(String audioUri) {
        this.audioPath = audioUri;
        // The path is also stored so that startCombine and saveVideo can apply the same audio
        // again later.
        player.setDataSource(context, Uri.parse(audioUri));
    }

    public void setImages(List<String> imagePaths) {
        // An empty list leaves the current slideshow and config as they are.
        if (imagePaths.isEmpty()) {
            return;
        }
        List<ImageTask> imageTasks = new ArrayList<>(imagePaths.size());
        for (String imagePath : imagePaths) {
            // Each image becomes its own load task, and the group keeps the list order.
            imageTasks.add(new UriImageTask(context, imagePath, 2));
        }
        ImageTaskGroup imageTaskGroup = new ImageTaskGroup(imageTasks);
        if (player == null) {
            prepareCombine(imageTaskGroup);
            return;
        }
        startCombine(imageTaskGroup, movieType);
    }

    public void combine(UPhotoMovieType movieType) {
        // Reuses the loader of the current config, so the images are not loaded again; only the
        // transition changes.
        final ImageTaskGroup imageTaskGroup = movieConfig.getImageLoader();
        startCombine(imageTaskGroup, movieType);
    }

    private void startCombine(final ImageTaskGroup imageTaskGroup, UPhotoMovieType movieType) {
        this.movieType = movieType;
        // The player is reset before it gets the new config, so the old animation is not mixed
        // into the new one.
        player.reset();
        movieConfig = ConfigFactory.create(imageTaskGroup, movieType);
        player.setConfig(movieConfig);
        if (audioPath != null) {
            // The stored audio is set again after the reset so the new config plays with the same
            // track.
            player.setDataSource(context, Uri.parse(audioPath));
        }
        player.setPlayerListener(new ImagePlayer.Listener() {
            @Override
            public void onProgress(ImagePlayer player, float time) {

            }

            @Override
            public void onPrepared(ImagePlayer player, int duration, int fps) {
                // Starting is posted with zero delay, so player.start runs on a later handler turn
                // and not inside the prepared callback.
                TaggedHandler.postDelayed("", () -> startPlayer(), 0);
            }

            private void startPlayer() {
                player.start();
            }

            @Override
            public void onError(ImagePlayer player) {
                ULog.e(TAG, "onPrepare error");
            }
        });
        player.prepare();
    }

    private void prepareCombine(final ImageTaskGroup imageTaskGroup) {
        movieConfig = ConfigFactory.create(imageTaskGroup, movieType);
        player.setConfig(movieConfig);
        player.prepare();
    }

    private File createOutputFile() {
        // The public Movies folder is tried first and created if missing; if it still does not
        // exist, the app cache folder is used instead.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.exists()) {
            dir = context.getCacheDir();
        }

        // The name is stamped to the second, in the form photo_movie_ followed by fourteen digits,
        // so two saves in the same second use the same file name.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp = timeStampFormat.format(System.currentTimeMillis());
        return new File(dir, String.format("photo_movie_%s.mp4", timeStamp));
    }

    private void initRender() {
        renderer = new ViewRenderer(renderView);
        player = new ImagePlayer(context);
        player.setRenderer(renderer);
        player.setAnimationListener(this);
        // Looping keeps the preview cycling until pause or saveVideo stops it.
        player.setLooping(true);
        player.setPlayerListener(new ImagePlayer.Listener() {
            @Override
            public void onProgress(ImagePlayer player, float time) {

            }

            @Override
            public void onPrepared(ImagePlayer player, int duration, int fps) {
                TaggedHandler.postDelayed("", () -> startPlayer(), 0);
            }

            private void startPlayer() {
                player.start();
            }

            @Override
            public void onError(ImagePlayer player) {
                ULog.i(TAG, "onPrepare error");
            }
        });
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onProgress(int position) {

    }

    @Override
    public void onEnd() {

    }

    public void saveVideo(final UVideoSaveListener saveListener) {
        // The preview is paused so it does not keep animating while the recorder draws through its
        // own renderer.
        player.pause();
        final long startTime = System.currentTimeMillis();
        final Recorder recorder = new Recorder(context);
        final File outputFile = createOutputFile();
        final int renderWidth = renderView.getWidth();
        final int renderHeight = renderView.getHeight();
        // The bitrate depends on the pixel count: 720x1280 is 921600 pixels, which is at most
        // 1500000, so it gets 1000000; 1080x1920 is 2073600 pixels and keeps 2000000.
        int bitrate = 2000000;
        if (renderWidth * renderHeight <= 1500000) {
            bitrate = 1000000;
        }
        recorder.configure(renderWidth, renderHeight, bitrate, 20, 60, outputFile.getAbsolutePath());
        final ImageTaskGroup imageTaskGroup = movieConfig.getImageLoader();
        // A fresh config is built from the same images and transition, so the recording runs its
        // own animation from the start and leaves the paused preview's state alone.
        final AnimationConfig recordConfig = ConfigFactory.create(imageTaskGroup, movieType);
        // The recorder gets its own Renderer built from the preview renderer, so recording does
        // not draw into the on-screen view.
        final Renderer threadRenderer = new Renderer(renderer);
        threadRenderer.setConfig(recordConfig);
        if (!TextUtils.isEmpty(audioPath)) {
            // Audio is mixed only on API 18 or later; on older devices the error is logged and the
            // video is recorded without sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                recorder.setAudioPath(audioPath);
            } else {
                ULog.e(TAG, "Mix audio needs api18!");
            }
        }
        recorder.setRenderer(threadRenderer);
        recorder.setRecordListener(new Recorder.RecordListener() {
            @Override
            public void onFinish(boolean status) {
                ULog.i(TAG, "record:" + (System.currentTimeMillis() - startTime));
                if (status) {
                    String absolutePath = outputFile.getAbsolutePath();
                    ULog.i(TAG, "Video save to path:" + absolutePath);
                    if (saveListener != null) {
                        saveListener.onVideoSaveSuccess(absolutePath);
                    }
                } else {
                    ULog.e(TAG, "record error!");
                    if (saveListener != null) {
                        saveListener.onVideoSaveFail(20101);
                    }
                }
                // An audio error is logged in both the success and failure cases and is not passed
                // to the listener.
                if (recorder.getAudioError() != null) {
                    ULog.e(TAG, "record audio failed:" + recorder.getAudioError().toString());
                }
            }

            @Override
            public void onProgress(int progress, int maxProgress) {
                if (saveListener != null) {
                    // Progress is reported as a fraction, so 30 of 60 gives 0.5.
                    saveListener.onVideoSaveProgress((float) progress / maxProgress);
                }
            }
        });
        recorder.start();
    }
}
