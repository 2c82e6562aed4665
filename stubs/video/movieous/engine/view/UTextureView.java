// Stand-in for the GL renderer: the preview view. It runs the pipeline installed by a builder
// (surface created and changed before the first frame, then one frame per requestRender or
// surface update) and keeps the scale type, preview size and aspect ratio.
package video.movieous.engine.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import video.movieous.engine.core.EnvironmentState;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.core.env.RenderEnvironment;

public class UTextureView extends TextureView implements RenderEnvironment, TextureView.SurfaceTextureListener {
    private FitViewHelper.ScaleType scaleType = FitViewHelper.ScaleType.CENTER_CROP;
    private EnvironmentState renderer;
    private boolean surfaceCreated;
    private float aspectRatio;
    private int previewWidth;
    private int previewHeight;

    public UTextureView(Context context) {
        this(context, null);
    }

    public UTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public synchronized void setRenderer(EnvironmentState renderer) {
        this.renderer = renderer;
        surfaceCreated = false;
    }

    @Override
    public synchronized void requestRender() {
        if (renderer == null) {
            return;
        }
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, getPreviewWidth(), getPreviewHeight());
        }
        renderer.onDrawFrame(null);
    }

    public void setScaleType(FitViewHelper.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public FitViewHelper.ScaleType getScaleType() {
        return scaleType;
    }

    public int getPreviewWidth() {
        return previewWidth > 0 ? previewWidth : getWidth();
    }

    public int getPreviewHeight() {
        return previewHeight > 0 ? previewHeight : getHeight();
    }

    public void setRotate90Degrees(int quarterTurns) {
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float ratio, int width, int height) {
        aspectRatio = ratio;
        previewWidth = width;
        previewHeight = height;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        requestRender();
    }

    @Override
    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (renderer != null && surfaceCreated) {
            renderer.onSurfaceChanged(null, width, height);
        }
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (renderer != null && surfaceCreated) {
            renderer.onSurfaceDestroyed();
        }
        surfaceCreated = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
