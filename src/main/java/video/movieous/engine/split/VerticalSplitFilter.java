/*
 * Splits the output between two inputs along y instead of x. Here the first input takes the
 * secondFactor share and the second input takes the factor share. The shader, the render areas and
 * addSource all use that same assignment, so changing one of them means changing all three.
 */
package video.movieous.engine.split;

import video.movieous.engine.core.BaseFilter;

/**
 * 纵向分屏滤镜
 */

public class VerticalSplitFilter extends TwoInputFilter {
    @Override
    public void applyFirstInput() {
        BaseFilter filter = sources.get(0);
        int filterWidth = filter.getWidth();
        int filterHeight = filter.getHeight();
        // filterHeight * (1 - factor) equals the secondFactor share. For example, with a height of
        // 720 and factor 0.3, it gives (int) 504.0 = 504.
        filter.setRenderArea(filterWidth, filterHeight, filterWidth, (int) (filterHeight * (1 - factor)), scaleMode);
    }

    @Override
    public void applySecondInput() {
        BaseFilter filter = sources.get(1);
        int filterWidth = filter.getWidth();
        int filterHeight = filter.getHeight();
        // 1 - secondFactor equals factor, so this input's height is the factor share. For example,
        // 720 * 0.3 gives 216.
        filter.setRenderArea(filterWidth, filterHeight, filterWidth, (int) (filterHeight * (1 - secondFactor)), scaleMode);
    }

    @Override
    public void addSource(BaseFilter filter) {
        // Every source is sized to the full width and the secondFactor share of the height.
        filter.setSize(getWidth(), (int) (getHeight() * secondFactor));
        super.addSource(filter);
    }

    @Override
    protected String getFragmentShader() {
        // For example, with factor 0.3 and secondFactor 0.7, y = 0.35 samples the first texture at
        // 0.35 / 0.7 = 0.5. A value of y = 0.85 samples the second texture at (0.85 - 0.7) / 0.3 =
        // 0.5.
        return "" +
                "precision highp float;\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "void main()\n" +
                "{\n" +
                "     lowp vec2 newCoord = textureCoordinate;\n" +
                "     lowp vec4 outputColor;\n" +

                "     if (newCoord.y < " + secondFactor + ") {\n" +
                "         newCoord.y = newCoord.y * " + (1 / secondFactor) + ";\n" +
                "         outputColor = texture2D(inputImageTexture, newCoord);\n" +
                "     } else {\n" +
                "         newCoord.y = (newCoord.y - " + secondFactor + ") * " + (1 / factor) + ";\n" +
                "         outputColor = texture2D(inputImageTexture2, newCoord);\n" +
                "     }\n" +
                "     gl_FragColor = outputColor;" +
                "}";
    }
}
