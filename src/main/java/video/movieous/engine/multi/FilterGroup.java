/*
 * Builds one filter that merges several inputs: createFilter builds each input builder's filter in
 * list order and attaches it as a source of the shared MultiInputFilter, replacing sources from
 * any earlier call. applyFilter and recordTo narrow the inherited apply and setOutput to a
 * FilterGroup result, and the overrides route back through them.
 */
package video.movieous.engine.multi;

import java.util.List;

import video.movieous.engine.Filter.FilterBuilder;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.FilterSpec;
import video.movieous.engine.core.env.RenderEnvironment;

public class FilterGroup extends FilterBuilder {

    private List<FilterBuilder> inputs;
    private MultiInputFilter multiInput;

    public FilterGroup(List<FilterBuilder> inputs, MultiInputFilter multiInput) {
        this.inputs = inputs;
        this.multiInput = multiInput;
    }

    @Override
    public FilterBuilder setOutput(String path, boolean encodeVideo, boolean encodeAudio) {
        return recordTo(path, encodeVideo, encodeAudio);
    }

    @Override
    public FilterBuilder apply(FilterSpec spec) {
        return applyFilter(spec);
    }

    @Override
    public BaseFilter createFilter(RenderEnvironment environment) {
        // The same multiInput is returned on every call, so earlier sources are detached first;
        // list order decides which input becomes the main texture.
        multiInput.removeAllSources();

        for (FilterBuilder fb : inputs) {
            BaseFilter filter = fb.createFilter(environment);
            multiInput.addSource(filter);
        }

        return multiInput;
    }

    @Override
    public float getAspectRatio(RenderEnvironment environment) {
        // Uses the merged filter's size, not the inputs'; 1f forces float division, so 1280 by 720
        // gives about 1.78.
        return 1f * multiInput.getWidth() / multiInput.getHeight();
    }

    public FilterGroup applyFilter(FilterSpec spec) {
        return (FilterGroup) super.apply(spec);
    }

    public FilterGroup recordTo(String path, boolean encodeVideo, boolean encodeAudio) {
        return (FilterGroup) super.setOutput(path, encodeVideo, encodeAudio);
    }
}
