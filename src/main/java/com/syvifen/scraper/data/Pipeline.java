package com.syvifen.scraper.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The definition of a sequence of pipeline stages.
 * @param <K> The input data type
 */
@Data
public class Pipeline<K> {

    /**
     * Fixed at construction. appendStage adds at the end, so stages keep insertion order.
     */
    private final List<PipelineStage<K>> stages;

    /**
     * initialCapacity only presizes the list; a negative value makes ArrayList throw.
     */
    public Pipeline(int initialCapacity) {
        this.stages = new ArrayList<>(initialCapacity);
    }

    /**
     * Appends a new stage to the pipeline.
     * @param stage The stage
     */
    public void appendStage(PipelineStage<K> stage) {
        this.stages.add(stage);
    }

    /**
     * Returns the size of the pipeline
     * @return the size of the pipeline
     */
    public int length() {
        return this.stages.size();
    }

}
