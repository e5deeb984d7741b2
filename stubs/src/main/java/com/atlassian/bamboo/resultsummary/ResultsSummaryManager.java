// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's store of results, kept in memory.
 */
public class ResultsSummaryManager {
    private final Map<PlanResultKey, ResultsSummary> summaries = new ConcurrentHashMap<>();

    public void saveResultsSummary(ResultsSummary resultsSummary) {
        summaries.put(resultsSummary.getPlanResultKey(), resultsSummary);
    }

    public ResultsSummary getResultsSummary(PlanResultKey planResultKey) {
        return summaries.get(planResultKey);
    }

    /**
     * The stored chain result that holds the given job result, or null.
     */
    public ChainResultsSummary getParentResultSummary(ResultsSummary resultsSummary) {
        return summaries.values().stream()
                .filter(ChainResultsSummary.class::isInstance)
                .map(ChainResultsSummary.class::cast)
                .filter(chain -> chain.getStageResults().stream().anyMatch(stage -> stage.getBuildResults().contains(resultsSummary)))
                .findFirst()
                .orElse(null);
    }
}
