// Stand-in for the GL renderer: the base drawing stage. It keeps the input texture id and the
// frame size and runs a stage's hooks in the order the subclasses expect (program and texture
// init on the first draw, then per frame updateFrame, onDrawFrame, the draw call, onFrameDrawn).
// The texture id is handed on unchanged.
package video.movieous.engine.core;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.movieous.engine.image.filter.GlUtil;

public class FrameSize {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "   gl_Position = position;\n" +
            "   textureCoordinate = inputTextureCoordinate;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    protected int textureId;
    protected int programHandle;
    protected int textureUniformHandle;
    protected int attributePosition;
    protected int attributeTextureCoordinate;
    /**
     * Quad vertices, texture coordinates, and texture coordinates flipped vertically for bitmaps.
     */
    protected FloatBuffer[] coordinateBuffers = {
            floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f),
            floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f),
            floatBuffer(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)};

    private int width;
    private int height;
    private boolean initialized;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Takes the upstream stage's texture and draws it; a stage without a size takes the
     * upstream one.
     */
    public void processFrame(int texture, FrameSize source) {
        textureId = texture;
        if ((width == 0 || height == 0) && source != null) {
            setSize(source.getWidth(), source.getHeight());
        }
        drawFrame();
    }

    public void drawFrame() {
        if (!initialized) {
            initialized = true;
            onInitProgram();
            onInitTexture();
        }
        updateFrame();
        onDrawFrame();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        onFrameDrawn();
    }

    public void release() {
        if (initialized) {
            GLES20.glDeleteProgram(programHandle);
            initialized = false;
        }
        onRelease();
    }

    protected String getVertexShader() {
        return VERTEX_SHADER;
    }

    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    protected void onInitProgram() {
        programHandle = GlUtil.createProgram(getVertexShader(), getFragmentShader());
        attributePosition = GLES20.glGetAttribLocation(programHandle, "position");
        attributeTextureCoordinate = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
        textureUniformHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture");
    }

    protected void onInitTexture() {
    }

    protected void updateFrame() {
    }

    protected void prepareDraw() {
        GLES20.glUseProgram(programHandle);
        GLES20.glVertexAttribPointer(attributePosition, 2, GLES20.GL_FLOAT, false, 8, coordinateBuffers[0]);
        GLES20.glEnableVertexAttribArray(attributePosition);
        GLES20.glVertexAttribPointer(attributeTextureCoordinate, 2, GLES20.GL_FLOAT, false, 8, coordinateBuffers[1]);
        GLES20.glEnableVertexAttribArray(attributeTextureCoordinate);
    }

    /**
     * Binds the input texture to unit 0; the base then issues the draw call.
     */
    protected void onDrawFrame() {
        prepareDraw();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUniformHandle, 0);
    }

    /**
     * Runs after the draw call, with the program still bound.
     */
    protected void onFrameDrawn() {
    }

    protected void onRelease() {
    }

    protected static FloatBuffer floatBuffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
