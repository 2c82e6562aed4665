/*
 * Splits the output side by side between two inputs. The first input fills the part of the frame
 * where x is below factor, and the second fills the rest; each input's full width is stretched
 * across its own part.
 */
package video.movieous.engine.split;

/**
 * 横向分屏滤镜
 */

public class HorizontalSplitFilter extends TwoInputFilter {
    @Override
    protected String getFragmentShader() {
        // The factor values are written into the shader text when this method runs. For example,
        // with factor 0.3 and secondFactor 0.7, x = 0.15 samples the first texture at 0.5, and x =
        // 0.65 samples the second at (0.65 - 0.3) / 0.7 = 0.5.
        return "" +
                "precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "void main()\n" +
                "{\n" +
                "     lowp vec2 newCoord = textureCoordinate;\n" +
                "     lowp vec4 outputColor;\n" +
                "     if (newCoord.x < " + factor + ") {\n" +
                "         newCoord.x = newCoord.x * " + (1 / factor) + ";\n" +
                "         outputColor = texture2D(inputImageTexture, newCoord);\n" +
                "     } else {\n" +
                "         newCoord.x = (newCoord.x - " + factor + ") * " + (1 / secondFactor) + ";\n" +
                "         outputColor = texture2D(inputImageTexture2, newCoord);\n" +
                "     }\n" +
                "     gl_FragColor = outputColor;" +
                "}";
    }
}
