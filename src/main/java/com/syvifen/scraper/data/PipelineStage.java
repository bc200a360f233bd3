package com.syvifen.scraper.data;

import request.RequestContext;

/**
 * The definition of a single stage in a pipeline.
 * @param <K> The data type passed to the stage
 */
public interface PipelineStage<K> {

    /**
     * Runs the pipeline stage and returns the result.
     * @param stageNo the number of this stage in the pipeline
     * @param data The data to pass to the stage
     * @param requestContext the associated RequestContext.
     * @return The result of the stage
     */
    K process(int stageNo, K data, RequestContext requestContext);
}
