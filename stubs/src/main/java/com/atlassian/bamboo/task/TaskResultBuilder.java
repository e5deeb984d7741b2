// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.task;

/**
 * Builds a task's result; a task succeeds unless it is marked failed.
 */
public class TaskResultBuilder {
    private TaskState taskState = TaskState.SUCCESS;

    private TaskResultBuilder() {
    }

    public static TaskResultBuilder newBuilder(CommonTaskContext taskContext) {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder failedWithError() {
        taskState = TaskState.FAILED;
        return this;
    }

    public TaskResult build() {
        return new TaskResult(taskState);
    }
}
