/*
 * Draws a texture onto a quad with a GLSL program built from the two shader strings, mapping a
 * source rectangle of the texture onto a target rectangle of the output. initOnce must run once,
 * with a GL context current, before draw, which otherwise returns without drawing; it fills the
 * buffers and calls onInit, which subclasses extend to look up their own uniforms. Each draw binds
 * the program, lets onPreDraw set uniforms, rebuilds vertex and texture coordinates from the
 * rectangles and draws a four-vertex triangle strip. setOutputRect sets the full output size in
 * pixels that draw's rectangle is measured against.
 */
package video.movieous.engine.image.filter;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlFilter {
    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right;
     * buildVertexBuffer overwrites them on every draw.
     */
    static final float[] VERTEX_COORDS = new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * One texture coordinate per corner above; v is 1 at the bottom corners and 0 at the top,
     * flipping the texture against the vertex y axis.
     */
    static final float[] TEXTURE_COORDS = new float[]{
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    protected int programHandle;

    protected int positionLocation;
    protected int textureCoordLocation;
    protected int inputTextureLocation;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    /**
     * Full output size in pixels; in buildVertexBuffer the parameter of the same name shadows it,
     * so this.outputRect is the reference there.
     */
    protected RectF outputRect = new RectF();
    /**
     * Scratch shared by both build methods; buildVertexBuffer copies coordArray into its buffer
     * before buildTextureBuffer reuses it.
     */
    private RectF tempRect = new RectF();
    private Matrix matrix = new Matrix();
    private float[] coordArray = new float[8];

    /**
     * When true, draw turns GL_BLEND off so the quad overwrites the target.
     */
    protected boolean blendDisabled = false;

    private String vertexShader;
    private String fragmentShader;

    protected boolean initialized;

    public GlFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Repeat calls do nothing; the blend function set here stays in effect, while draw only
     * switches GL_BLEND on or off.
     */
    public void initOnce() {
        if (initialized) {
            return;
        }
        initBuffers();
        onInit();
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        initialized = true;
    }

    public void initBuffers() {
        // GL reads client arrays from direct buffers in native byte order; 8 floats take 32 bytes.
        vertexBuffer = ByteBuffer.allocateDirect(VERTEX_COORDS.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(VERTEX_COORDS).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(TEXTURE_COORDS).position(0);
    }

    public void onInit() {
        // Shaders must declare position, inputTextureCoordinate and inputImageTexture under these
        // names, or the lookups return -1.
        programHandle = GlUtil.createProgram(vertexShader, fragmentShader);
        GlUtil.checkGlError();
        positionLocation = GLES20.glGetAttribLocation(programHandle, "position");
        inputTextureLocation = GLES20.glGetUniformLocation(programHandle, "inputImageTexture");
        textureCoordLocation = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
    }

    public void draw(float percent, int textureId, Rect textureRect, RectF inputRect, RectF outputRect) {
        if (!initialized) {
            return;
        }
        GlUtil.checkGlError();
        // If the handle no longer names a program, onInit runs again, which also refreshes a
        // subclass's uniform locations.
        if (!GLES20.glIsProgram(programHandle)) {
            onInit();
        }
        GLES20.glUseProgram(programHandle);
        // Runs after glUseProgram, so uniforms set in onPreDraw go to this program.
        onPreDraw(percent);

        FloatBuffer vertex = buildVertexBuffer(outputRect);
        FloatBuffer texture = buildTextureBuffer(textureRect, inputRect);

        if (blendDisabled) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glEnable(GLES20.GL_BLEND);
        }

        // put left the position at 8 and glVertexAttribPointer reads from the current position, so
        // it is reset to 0.
        vertex.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glEnableVertexAttribArray(positionLocation);

        texture.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texture);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);

        // With -1 nothing is bound here, and the sampler reads whatever texture unit 0 holds.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(inputTextureLocation, 0);
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);

        // Unbinds the texture and turns blending off so neither setting carries into later GL
        // calls.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    protected void onPreDraw(float percent) {
    }

    /**
     * Example: this.outputRect 0,0,1000,1000 and outputRect 500,0,1000,500 give scale 0.5,
     * translateX 1 and translateY 0. Scaling -1..1 about (-1,-1) gives -1..0, and shifting gives x
     * 0..1 and y -1..0. After the y flip below, this is the upper-right quadrant of clip space.
     */
    protected FloatBuffer buildVertexBuffer(RectF outputRect) {
        tempRect.set(-1.0f, -1.0f, 1.0f, 1.0f);
        // setOutputRect must have been called first; with the default empty rectangle these
        // divisions are by zero.
        float scaleX = outputRect.width() / this.outputRect.width();
        float scaleY = outputRect.height() / this.outputRect.height();
        float translateX = (outputRect.left - this.outputRect.left) / this.outputRect.width() * 2.0f;
        float translateY = (outputRect.top - this.outputRect.top) / this.outputRect.height() * 2.0f;
        matrix.reset();

        matrix.setScale(scaleX, scaleY, -1.0f, -1.0f);
        matrix.postTranslate(translateX, translateY);
        matrix.mapRect(tempRect);

        // Pixel y grows downward and clip-space y grows upward, so y is negated; RectF.set does
        // not reorder, so top now holds the larger value.
        tempRect.set(tempRect.left, -tempRect.top, tempRect.right, -tempRect.bottom);
        // Written in the strip order of VERTEX_COORDS.
        coordArray[0] = tempRect.left;
        coordArray[1] = tempRect.bottom;
        coordArray[2] = tempRect.right;
        coordArray[3] = tempRect.bottom;
        coordArray[4] = tempRect.left;
        coordArray[5] = tempRect.top;
        coordArray[6] = tempRect.right;
        coordArray[7] = tempRect.top;

        vertexBuffer.put(coordArray);
        return vertexBuffer;
    }

    /**
     * Maps inputRect, measured in the pixels of textureRect, to 0..1 texture space. Example:
     * textureRect 0,0,100,100 and inputRect 0,0,50,100 give scaleX 0.5, so u runs from 0 to 0.5
     * and only the left half is sampled.
     */
    protected FloatBuffer buildTextureBuffer(Rect textureRect, RectF inputRect) {
        tempRect.set(0.0f, 0.0f, 1.0f, 1.0f);
        float scaleX = inputRect.width() / textureRect.width();
        float scaleY = inputRect.height() / textureRect.height();
        float translateX = (inputRect.left - textureRect.left) / textureRect.width();
        float translateY = (inputRect.top - textureRect.top) / textureRect.height();
        matrix.reset();

        matrix.setScale(scaleX, scaleY, 0.0f, 0.0f);
        matrix.postTranslate(translateX, translateY);
        matrix.mapRect(tempRect);

        // Together the two set calls swap top and bottom, so the bottom corners get the larger v;
        // a full inputRect yields exactly TEXTURE_COORDS.
        tempRect.set(tempRect.left, -tempRect.top, tempRect.right, -tempRect.bottom);
        tempRect.set(tempRect.left, -tempRect.bottom, tempRect.right, -tempRect.top);

        coordArray[0] = tempRect.left;
        coordArray[1] = tempRect.top;
        coordArray[2] = tempRect.right;
        coordArray[3] = tempRect.top;
        coordArray[4] = tempRect.left;
        coordArray[5] = tempRect.bottom;
        coordArray[6] = tempRect.right;
        coordArray[7] = tempRect.bottom;

        textureBuffer.put(coordArray);
        return textureBuffer;
    }

    /**
     * right and bottom are edges, not width and height.
     */
    public void setOutputRect(int x, int y, int right, int bottom) {
        this.outputRect.set(x, y, right, bottom);
    }

    public void setBlendDisabled(boolean blendDisabled) {
        this.blendDisabled = blendDisabled;
    }
}
