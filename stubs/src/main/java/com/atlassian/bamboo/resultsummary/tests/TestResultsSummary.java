// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.resultsummary.tests;

public class TestResultsSummary {
    private final int successfulTestCaseCount;
    private final int failedTestCaseCount;
    private final long totalTestDuration;

    public TestResultsSummary(int successfulTestCaseCount, int failedTestCaseCount, long totalTestDuration) {
        this.successfulTestCaseCount = successfulTestCaseCount;
        this.failedTestCaseCount = failedTestCaseCount;
        this.totalTestDuration = totalTestDuration;
    }

    public int getFailedTestCaseCount() {
        return failedTestCaseCount;
    }

    public int getTotalTestCaseCount() {
        return successfulTestCaseCount + failedTestCaseCount;
    }

    /**
     * In milliseconds.
     */
    public long getTotalTestDuration() {
        return totalTestDuration;
    }
}
