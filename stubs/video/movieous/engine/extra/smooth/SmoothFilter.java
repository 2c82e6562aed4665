// Stand-in for the GL renderer: the built-in skin smoothing. A blur of the neighbouring pixels
// is blended over the frame by the opacity (0..1).
package video.movieous.engine.extra.smooth;

import android.opengl.GLES20;

import video.movieous.engine.core.BaseFilter;

public class SmoothFilter extends BaseFilter {
    private float opacity;
    private int opacityHandle;

    public SmoothFilter() {
        setFragmentShader("precision mediump float;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform float opacity;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "   vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "   vec2 d = vec2(0.004, 0.004);\n" +
                "   vec4 blur = (texture2D(inputImageTexture, textureCoordinate + d) +\n" +
                "       texture2D(inputImageTexture, textureCoordinate - d) +\n" +
                "       texture2D(inputImageTexture, textureCoordinate + vec2(d.x, -d.y)) +\n" +
                "       texture2D(inputImageTexture, textureCoordinate + vec2(-d.x, d.y))) * 0.25;\n" +
                "   gl_FragColor = mix(color, blur, opacity);\n" +
                "}\n");
    }

    public void setOpacity(float level) {
        opacity = level;
    }

    @Override
    protected void onInitProgram() {
        super.onInitProgram();
        opacityHandle = GLES20.glGetUniformLocation(programHandle, "opacity");
    }

    @Override
    protected void onDrawFrame() {
        super.onDrawFrame();
        GLES20.glUniform1f(opacityHandle, opacity);
    }
}
