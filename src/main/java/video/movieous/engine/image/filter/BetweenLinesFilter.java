/*
 * Draws a texture and clears to transparent every pixel that does not lie strictly between two
 * lines. The lines are y = k1·x + b1 and y = k2·x + b2, or the vertical lines x = b1 and x = b2
 * when kExisted is false. setLineParams stores the line values in fields, and onPreDraw, which
 * GlFilter.draw calls after binding the program, sends them to the uniform locations that onInit
 * looked up. The test uses vPosition, the quad's clip-space position, so k and b are in units
 * where the full output spans -1 to 1 on both axes.
 */
package video.movieous.engine.image.filter;

import android.opengl.GLES20;

public class BetweenLinesFilter extends GlFilter {

    /**
     * Uniform locations, valid only after onInit has built the program; draw calls onInit again if
     * the program is lost, which refreshes them.
     */
    private int slope1Location;
    private int slope2Location;
    private int intercept1Location;
    private int intercept2Location;
    private int kExistedLocation;

    /**
     * Values sent on each draw; all start at zero, so b1 equals b2 and the shader clears every
     * pixel until setLineParams is called.
     */
    private float slope1;
    private float intercept1;
    private float slope2;
    private float intercept2;
    private boolean kExisted;

    /**
     * With kExisted false, b1 = -0.5 and b2 = 0.5 keep the middle half of the width, since x = 0
     * gives offsets -0.5 and 0.5. Cleared pixels become (0,0,0,0), which under GlFilter's blend
     * function ONE, ONE_MINUS_SRC_ALPHA leaves the destination unchanged while blending is on.
     */
    public BetweenLinesFilter(){
        // A pixel is kept when the perpendicular through it meets the two lines on opposite sides
        // of it. If b1 equals b2, or the pixel lies exactly on a line, the pixel is cleared. With
        // k1 = 0 the perpendicular is vertical, so the vertical offsets to the lines are used,
        // since the perpendicular slope -1/k1 would divide by zero. Example: k1 = k2 = 0,
        // b1 = -0.5, b2 = 0.5 and y = 0 give offsets -0.5 and 0.5, so the pixel is kept.
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        "varying vec2 vPosition;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    vPosition = position.xy;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "precision mediump float;" +
                        "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "varying mediump vec2 vPosition;\n" +

                        "uniform float k1,k2,b1,b2;\n" +
                        "uniform int kExistedInt;\n" +

                        "bool isBetweenLines(float x,float y){\n" +
                        "bool kExisted = kExistedInt == 0?false:true;" +
                        "   float cx = x;\n" +
                        "   float cy = y;\n" +
                        "   float disX1,disX2;\n" +

                        "   if(b1==b2){\n" +
                        "      return false;\n" +
                        "   }" +                        "   if(kExisted){\n" +

                        "if(k1==0.0){\n" +
                        "   disX1 = b1 - cy;\n" +
                        "   disX2 = k2 * cx + b2 - cy;\n" +
                        "}\n" +
                        "else{\n" +

                        "      float ck = -1.0 / k1;\n" +
                        "      float cb = cy - ck * cx;\n" +

                        "      //求两个交点\n" +
                        "      float x1 = (cb - b1)/(k1-ck);\n" +
                        "      float y1 = k1 * x1+b1;\n" +


                        "      float x2 = (cb - b2)/(k2-ck);\n" +
                        "      float y2 = k2*x2 + b2;\n" +

                        "      //两个交点是否在中点的同侧\n" +
                        "     disX1 = x1 - cx;\n" +
                        "     disX2 = x2 - cx;\n" +

                        "}\n" +
                        "   }else{\n" +
                        "     //不存在斜率，即方程为 x = 0,1,2...的样式\n" +
                        "     disX1 = b1 - cx;\n" +
                        "     disX2 = b2 - cx;\n" +


                        "   }\n" +
                        " if((disX1>=0.0 && disX2>=0.0)\n" +
                        "    || (disX1 <=0.0 && disX2 <=0.0)){\n" +
                        "     return false;\n" +
                        " } else{\n" +
                        "   return true;\n" +
                        " }\n" +
                        "}\n" +


                        "void main()\n" +
                        "{\n " +
                        "    mediump vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "    if(!isBetweenLines(vPosition.x,vPosition.y)){\n" +
                        "       color.argb = vec4(0.0,0.0,0.0,0.0);" +
                        "    } " +
                        "    gl_FragColor = color;\n" +
                        "}"
        );
    }

    @Override
    public void onInit() {
        // super.onInit must come first because it compiles the program whose handle the lookups
        // below need.
        super.onInit();
        slope1Location = GLES20.glGetUniformLocation(programHandle, "k1");
        slope2Location = GLES20.glGetUniformLocation(programHandle, "k2");
        intercept1Location = GLES20.glGetUniformLocation(programHandle, "b1");
        intercept2Location = GLES20.glGetUniformLocation(programHandle, "b2");
        kExistedLocation = GLES20.glGetUniformLocation(programHandle, "kExistedInt");
    }

    /**
     * Only stores the values; no GL call happens here, so nothing changes on screen until the next
     * draw.
     */
    public void setLineParams(float k1, float b1, float k2, float b2, boolean kExisted) {
        this.slope1 = k1;
        this.intercept1 = b1;
        this.slope2 = k2;
        this.intercept2 = b2;
        this.kExisted = kExisted;
    }

    @Override
    protected void onPreDraw(float percent) {
        // GlFilter.draw has already called glUseProgram, so these glUniform calls set this
        // filter's program.
        super.onPreDraw(percent);
        GLES20.glUniform1f(slope1Location, slope1);
        GLES20.glUniform1f(intercept1Location, intercept1);
        GLES20.glUniform1f(slope2Location, slope2);
        GLES20.glUniform1f(intercept2Location, intercept2);
        // kExistedInt is an int uniform, so the boolean is sent as 1 or 0.
        GLES20.glUniform1i(kExistedLocation, kExisted ? 1 : 0);
    }
}
