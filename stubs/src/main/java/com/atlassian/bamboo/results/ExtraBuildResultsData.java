// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.results;

import java.util.List;

public class ExtraBuildResultsData {
    private final List<String> buildErrors;

    public ExtraBuildResultsData(List<String> buildErrors) {
        this.buildErrors = buildErrors;
    }

    public List<String> getBuildErrors() {
        return buildErrors;
    }
}
