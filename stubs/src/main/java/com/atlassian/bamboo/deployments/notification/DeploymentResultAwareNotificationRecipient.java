// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.deployments.notification;

import com.atlassian.bamboo.deployments.results.DeploymentResult;

public interface DeploymentResultAwareNotificationRecipient {
    void setDeploymentResult(DeploymentResult deploymentResult);
}
