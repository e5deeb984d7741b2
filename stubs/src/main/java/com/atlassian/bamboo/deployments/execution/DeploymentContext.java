// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.deployments.execution;

/**
 * The deployment being run.
 */
public class DeploymentContext {
    private final String displayName;

    public DeploymentContext(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
