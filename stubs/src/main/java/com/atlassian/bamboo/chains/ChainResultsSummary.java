// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.builder.LifeCycleState;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The outcome of a whole chain: its stages, each with the results of its jobs.
 */
public class ChainResultsSummary extends ResultsSummary {
    private final ImmutablePlan immutablePlan;
    private final List<ChainStageResult> stageResults;

    public ChainResultsSummary(PlanResultKey planResultKey, ImmutablePlan immutablePlan, BuildState buildState,
                               LifeCycleState lifeCycleState, List<ChainStageResult> stageResults) {
        super(planResultKey, buildState, lifeCycleState);
        this.immutablePlan = immutablePlan;
        this.stageResults = stageResults;
        // In this stub each job result is tied to its chain only here, when the chain summary is
        // built, so a job's getChainResultsSummary gives null before that.
        stageResults.forEach(stage -> stage.getBuildResults().forEach(job -> job.setChainResultsSummary(this)));
    }

    public ImmutablePlan getImmutablePlan() {
        return immutablePlan;
    }

    public List<ChainStageResult> getStageResults() {
        return stageResults;
    }

    public List<BuildResultsSummary> getFailedJobResults() {
        return stageResults.stream().flatMap(stage -> stage.getBuildResults().stream())
                .filter(job -> job.getBuildState() == BuildState.FAILED)
                .collect(Collectors.toList());
    }
}
