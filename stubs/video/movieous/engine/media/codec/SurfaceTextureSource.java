// Stand-in for the GL renderer: the input of an offscreen pipeline. It owns the external texture
// and SurfaceTexture a decoder renders into; each decoded frame is latched and drawn through the
// pipeline into the surface that is current.
package video.movieous.engine.media.codec;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.EnvironmentState;

public class SurfaceTextureSource extends BaseFilter {
    private SurfaceTexture surfaceTexture;
    private EnvironmentState pipeline;

    public SurfaceTextureSource() {
        setFragmentShader("#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}\n");
    }

    public void setPipeline(EnvironmentState pipeline) {
        this.pipeline = pipeline;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
        }
        return surfaceTexture;
    }

    public void updateFrame(long timeUs) {
        getSurfaceTexture().updateTexImage();
        if (pipeline != null) {
            pipeline.onDrawFrame(null);
        }
    }

    @Override
    protected void onDrawFrame() {
        prepareDraw();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureUniformHandle, 0);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }
}
