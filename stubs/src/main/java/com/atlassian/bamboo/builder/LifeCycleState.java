// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.builder;

public enum LifeCycleState {
    PENDING,
    QUEUED,
    IN_PROGRESS,
    FINISHED,
    NOT_BUILT;

    /**
     * True while the build waits or runs.
     */
    public static boolean isActive(LifeCycleState state) {
        return state == PENDING || state == QUEUED || state == IN_PROGRESS;
    }
}
