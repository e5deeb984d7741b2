// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.deployments.execution;

import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;

/**
 * A deployment task the host runs.
 */
public interface DeploymentTaskType {
    TaskResult execute(DeploymentTaskContext taskContext) throws TaskException;
}
