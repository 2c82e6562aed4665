/*
 * Feeds an Android camera preview into the GL filter chain as its source image. The constructor
 * installs shaders that sample an external OES texture through a per-frame coordinate transform.
 * onInitTexture creates that texture, wraps it in a SurfaceTexture, points the camera at it and
 * starts preview. Each camera frame fires onFrameAvailable, which only asks the environment to
 * render. updateFrame then latches the newest image before the base class draws, and onDrawFrame
 * binds the texture and uploads the SurfaceTexture's transform matrix. onRelease frees the
 * SurfaceTexture before deleting the texture it wraps.
 */
package video.movieous.engine.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.env.GLEnvironment;

public class CameraInput extends BaseFilter implements SurfaceTexture.OnFrameAvailableListener {

  private SurfaceTexture surfaceTexture;
  private Camera camera;
  private Camera.Size previewSize;
  private int matrixLocation;
  private float[] transformMatrix = new float[16];
  private GLEnvironment environment;

  public CameraInput(GLEnvironment environment, Camera camera, Camera.Size size) {
    this.environment = environment;
    this.camera = camera;
    previewSize = size;
    // Texture coordinates are multiplied by u_Matrix, so the transform reported by the
    // SurfaceTexture is applied on the GPU while vertex positions pass through unchanged.
    setVertexShader("uniform mat4 u_Matrix;\n" +
        "attribute vec4 position;\n" +
        "attribute vec2 inputTextureCoordinate;\n" +
        "varying vec2 textureCoordinate;\n" +
        "void main() {\n" +
        "   vec4 texPos = u_Matrix * vec4(inputTextureCoordinate, 1, 1);\n" +
        "   textureCoordinate = texPos.xy;\n" +
        "   gl_Position = position;\n" +
        "}\n");
    // Camera frames land in an external OES texture, which can only be read through this extension
    // and a samplerExternalOES, not a plain sampler2D.
    setFragmentShader("#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES inputImageTexture;\n" +
        "varying vec2 textureCoordinate;\n" +
        "void main() {\n" +
        "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
        "}\n");

    ULog.i("CameraInput", "Camera input: preview size: w = " + size.width + " h = " + size.height);
  }

  /**
   * Works only after onInitTexture has created the SurfaceTexture; before that it logs and keeps
   * the previous camera. A failed setPreviewTexture is printed, but preview is still started.
   */
  public void setCamera(Camera camera) {
    if (camera == null || surfaceTexture == null) {
      ULog.e("CameraInput", "error: camera or surface is null!");
      return;
    }
    this.camera = camera;
    try {
      camera.setPreviewTexture(surfaceTexture);
    } catch (IOException e) {
      e.printStackTrace();
    }
    camera.startPreview();
  }

  public boolean isSurfaceReady() {
    return surfaceTexture != null;
  }

  @Override
  protected void updateFrame() {
    try {
      // Latches the newest camera image into textureId; it must run on the GL thread before the
      // base class draws, or the previous frame is shown again.
      surfaceTexture.updateTexImage();
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.updateFrame();
  }

  @Override
  protected void onInitProgram() {
    super.onInitProgram();
    // Cached once per program so onDrawFrame can upload the matrix each frame without a lookup.
    matrixLocation = GLES20.glGetUniformLocation(programHandle, "u_Matrix");
  }

  @Override
  protected void onInitTexture() {
    ULog.i("CameraInput", "init GL Context");
    super.onInitTexture();

    // onInitTexture can run more than once, so a texture from an earlier run is deleted before a
    // new one is made.
    if (textureId != GLES20.GL_NONE) {
      int[] textures = new int[]{textureId};
      GLES20.glDeleteTextures(1, textures, 0);
      textureId = GLES20.GL_NONE;
    }
    int[] textures = new int[1];
    GLES20.glGenTextures(textures.length, textures, 0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);

    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

    textureId = textures[0];

    // An existing SurfaceTexture is still bound to the old texture id, so it is released and
    // rebuilt on the new one.
    if (surfaceTexture != null) {
      surfaceTexture.release();
      surfaceTexture = null;
    }

    surfaceTexture = new SurfaceTexture(textureId);
    // Sized to the preview so camera frames arrive at their native resolution.
    surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
    surfaceTexture.setOnFrameAvailableListener(this);

    try {
      ULog.i("CameraInput", "camera start preview, size = " + previewSize.width + "*" + previewSize.height);
      camera.setPreviewTexture(surfaceTexture);
      camera.startPreview();
    } catch (Exception e) {
      ULog.e(Log.getStackTraceString(e));
    }

    // Width and height are swapped for the output: a 1280x720 preview gives an output 720 wide and
    // 1280 high.
    setSize(previewSize.height, previewSize.width);
  }

  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    ULog.v("CameraInput", "SurfaceTexture onFrameAvailable");
    // No GL work happens here; the render it requests is where updateFrame latches the frame on
    // the GL thread.
    environment.requestRender();
  }

  @Override
  protected void onDrawFrame() {
    super.prepareDraw();
    // Texture unit 0, matching the sampler unit set below.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

    GLES20.glUniform1i(textureUniformHandle, 0);

    // The transform can change from frame to frame and is read after updateTexImage, so it is
    // fetched on every draw.
    surfaceTexture.getTransformMatrix(transformMatrix);
    GLES20.glUniformMatrix4fv(matrixLocation, 1, false, transformMatrix, 0);
  }

  @Override
  public void onRelease() {
    super.onRelease();

    // The SurfaceTexture is released before its texture is deleted, the reverse of the order they
    // were created in.
    if (surfaceTexture != null) {
      surfaceTexture.release();
      surfaceTexture = null;
    }

    if (textureId != GLES20.GL_NONE) {
      int[] textures = new int[]{textureId};
      GLES20.glDeleteTextures(1, textures, 0);
      textureId = GLES20.GL_NONE;
    }
  }
}
