/*
 * Draws one frame from several input textures. Each added source gets its own pipeline ending in a
 * relay whose target is this filter; drawFrame renders every pipeline first, so processFrame
 * stores the first input's texture as the main one and the rest in inputTextures. onDrawFrame then
 * binds those extras to the shader's inputImageTexture2 onward.
 */
package video.movieous.engine.multi;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.FrameSize;
import video.movieous.engine.core.EnvironmentState;

public class MultiInputFilter extends BaseFilter {
    protected static String filterName = "MultiInput";

    protected int inputCount;
    protected int[] inputTextures;
    protected int[] inputLocations;
    protected List<BaseFilter> sources;
    // Per input, the last stage of its pipeline, which hands its texture on to this filter.
    protected List<BaseFilter> relays;
    protected List<EnvironmentState> pipelines;

    /**
     * inputCount includes the main input, so the arrays hold inputCount - 1 extras; an inputCount
     * of 0 gives a negative array size and throws.
     */
    public MultiInputFilter(int inputCount) {
        this.inputCount = inputCount;
        inputLocations = new int[inputCount - 1];
        inputTextures = new int[inputCount - 1];
        sources = new ArrayList<>(inputCount);
        relays = new ArrayList<>(inputCount);
        pipelines = new ArrayList<>(inputCount);
    }

    @Override
    public synchronized void processFrame(int texture, FrameSize source) {
        // The relay's position picks the slot: index 0 is the main input, index 2 fills
        // inputTextures[1].
        int index = relays.lastIndexOf(source);
        if (index <= 0) { // first input, or an unknown source
            this.textureId = texture;
        } else {
            inputTextures[index - 1] = texture;
        }
    }

    @Override
    protected void onInitProgram() {
        super.onInitProgram();
        for (int i = 0; i < inputCount - 1; i++) {
            inputLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i + 2)); // extra inputs start at inputImageTexture2
        }
    }

    @Override
    protected void onDrawFrame() {
        super.onDrawFrame();
        // Extra input i uses texture unit i + 1, the value given to its sampler; a slot still 0
        // has received no texture and is skipped.
        for (int i = 0; i < inputCount - 1; i++) {
            if (inputTextures[i] != 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextures[i]);
                GLES20.glUniform1i(inputLocations[i], i + 1);
            }
        }
    }

    public void removeAllSources() {
        // Detaches this filter from each relay so old relays stop feeding it, then empties the
        // three lists together.
        for (BaseFilter filter : relays) {
            filter.removeTarget(this);
        }
        sources.clear();
        relays.clear();
        pipelines.clear();
    }

    public void addSource(BaseFilter filter) {
        // A filter already present is ignored, keeping sources, relays and pipelines
        // index-aligned. Each new pipeline is sized to its source and runs source then relay, and
        // the relay's list index is the input index processFrame resolves.
        if (!sources.contains(filter)) {
            BaseFilter next = new BaseFilter();
            next.addTarget(this);
            sources.add(filter);
            relays.add(next);

            EnvironmentState pipeline = new EnvironmentState();
            pipeline.onSurfaceCreated(null, null);
            pipeline.onSurfaceChanged(null, filter.getWidth(), filter.getHeight());
            pipeline.setInput(filter);
            pipeline.addFilter(next);
            pipeline.prepare();
            pipelines.add(pipeline);
        }
    }

    public List<BaseFilter> getSources() {
        return sources;
    }

    public List<EnvironmentState> getPipelines() {
        return pipelines;
    }

    @Override
    public void drawFrame() {
        // Pipelines run first, in source order, so every input texture for this frame is stored
        // before the base draw uses them.
        for (EnvironmentState pipeline : pipelines) {
            pipeline.onDrawFrame(null);
        }
        super.drawFrame();
    }

    @Override
    public void release() {
        // Frees this filter's own resources, then each input pipeline.
        super.release();
        for (EnvironmentState pipeline : pipelines) {
            pipeline.release();
        }
    }
}
