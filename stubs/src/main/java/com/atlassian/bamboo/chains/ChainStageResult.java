// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.resultsummary.BuildResultsSummary;

import java.util.List;

public class ChainStageResult {
    private final String name;
    private final List<BuildResultsSummary> buildResults;

    public ChainStageResult(String name, List<BuildResultsSummary> buildResults) {
        this.name = name;
        this.buildResults = buildResults;
    }

    public String getName() {
        return name;
    }

    public List<BuildResultsSummary> getBuildResults() {
        return buildResults;
    }
}
