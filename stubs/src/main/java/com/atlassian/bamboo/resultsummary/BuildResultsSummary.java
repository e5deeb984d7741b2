// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.builder.LifeCycleState;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.results.ExtraBuildResultsData;
import com.atlassian.bamboo.resultsummary.tests.TestResultsSummary;

/**
 * The outcome of one job of a chain.
 */
public class BuildResultsSummary extends ResultsSummary {
    private final String planName;
    private TestResultsSummary testResultsSummary = new TestResultsSummary(0, 0, 0);
    private ExtraBuildResultsData extraBuildResultsData;
    private ChainResultsSummary chainResultsSummary;

    public BuildResultsSummary(PlanResultKey planResultKey, String planName, BuildState buildState, LifeCycleState lifeCycleState) {
        super(planResultKey, buildState, lifeCycleState);
        this.planName = planName;
    }

    public String getPlanName() {
        return planName;
    }

    public String getBuildResultKey() {
        return getPlanResultKey().getKey();
    }

    public boolean isFinished() {
        return getLifeCycleState() == LifeCycleState.FINISHED;
    }

    public TestResultsSummary getTestResultsSummary() {
        return testResultsSummary;
    }

    public void setTestResultsSummary(TestResultsSummary testResultsSummary) {
        this.testResultsSummary = testResultsSummary;
    }

    /**
     * "No tests found", "N passed", or "F of N failed".
     */
    public String getTestSummary() {
        int total = testResultsSummary.getTotalTestCaseCount();
        if (total == 0) {
            return "No tests found";
        }
        int failed = testResultsSummary.getFailedTestCaseCount();
        return failed == 0 ? total + " passed" : failed + " of " + total + " failed";
    }

    public ExtraBuildResultsData getExtraBuildResultsData() {
        return extraBuildResultsData;
    }

    public void setExtraBuildResultsData(ExtraBuildResultsData extraBuildResultsData) {
        this.extraBuildResultsData = extraBuildResultsData;
    }

    public ChainResultsSummary getChainResultsSummary() {
        return chainResultsSummary;
    }

    public void setChainResultsSummary(ChainResultsSummary chainResultsSummary) {
        this.chainResultsSummary = chainResultsSummary;
    }
}
