// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.task;

/**
 * A build task the host runs.
 */
public interface TaskType {
    TaskResult execute(TaskContext taskContext) throws TaskException;
}
