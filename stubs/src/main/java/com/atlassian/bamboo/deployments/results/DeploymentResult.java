// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.deployments.results;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.builder.LifeCycleState;
import com.atlassian.bamboo.deployments.environments.Environment;

/**
 * The outcome of one deployment to an environment.
 */
public class DeploymentResult {
    private final Environment environment;
    private final BuildState deploymentState;
    private final LifeCycleState lifeCycleState;

    public DeploymentResult(Environment environment, BuildState deploymentState, LifeCycleState lifeCycleState) {
        this.environment = environment;
        this.deploymentState = deploymentState;
        this.lifeCycleState = lifeCycleState;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public BuildState getDeploymentState() {
        return deploymentState;
    }

    public LifeCycleState getLifeCycleState() {
        return lifeCycleState;
    }
}
