/*
 * Holds the split ratio shared by a two-input filter and its subclasses. setFactor keeps factor
 * and secondFactor summing to 1. addSource sizes each input as it is attached. The apply methods
 * set each input's render area from that ratio and scaleMode.
 */
package video.movieous.engine.split;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.multi.MultiInputFilter;

/**
 * 双输入滤镜，可以控制两个输入之间的比例
 */

public class TwoInputFilter extends MultiInputFilter {
    /**
     * factor and secondFactor start at 0.5 each. After that they change only through setFactor,
     * which keeps their sum at 1.
     */
    protected float factor = 0.5f;
    protected float secondFactor = 1.0f - factor;
    protected int scaleMode = 1002;

    public TwoInputFilter() {
        // Registers exactly two inputs.
        super(2);
        filterName = "TwoInput";
    }

    public void setFactor(float factor) {
        ULog.i(filterName, "setFactor: " + factor);
        // 只接受 (0, 1) 之间的比例，否则保持原值
        if (factor > 0.0f && factor < 1.0f) {
            this.factor = factor;
            this.secondFactor = 1.0f - factor;
        }
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void applyFirstInput() {
        BaseFilter filter = sources.get(0);
        int filterWidth = filter.getWidth();
        int filterHeight = filter.getHeight();
        // The render area's width is the factor share of the source width, truncated. For example,
        // 1280 * 0.3 gives 384.
        filter.setRenderArea(filterWidth, filterHeight, (int) (filterWidth * factor), filterHeight, scaleMode);
    }

    public void applySecondInput() {
        BaseFilter filter = sources.get(1);
        int filterWidth = filter.getWidth();
        int filterHeight = filter.getHeight();
        // The second input gets the secondFactor share of its width. For example, 1280 * 0.7 gives
        // 896.
        filter.setRenderArea(filterWidth, filterHeight, (int) (filterWidth * secondFactor), filterHeight, scaleMode);
    }

    @Override
    public void addSource(BaseFilter filter) {
        // Every source is sized to the factor share of this filter's current width, before it is
        // handed to the parent.
        filter.setSize((int) (getWidth() * factor), getHeight());
        super.addSource(filter);
    }
}
