// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.deployments.execution;

import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.CommonTaskContext;

/**
 * A task's context within a deployment.
 */
public class DeploymentTaskContext extends CommonTaskContext {
    private final DeploymentContext deploymentContext;

    public DeploymentTaskContext(ConfigurationMap configurationMap, DeploymentContext deploymentContext) {
        super(configurationMap);
        this.deploymentContext = deploymentContext;
    }

    public DeploymentContext getDeploymentContext() {
        return deploymentContext;
    }
}
