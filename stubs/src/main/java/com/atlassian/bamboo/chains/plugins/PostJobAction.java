// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.chains.plugins;

import com.atlassian.bamboo.chains.StageExecution;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;

/**
 * Called by the host after each job has finished.
 */
public interface PostJobAction {
    void execute(StageExecution stageExecution, ImmutableJob job, BuildResultsSummary buildResultsSummary);
}
