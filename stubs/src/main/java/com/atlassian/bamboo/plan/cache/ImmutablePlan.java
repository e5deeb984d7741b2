// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.notification.NotificationSet;
import com.atlassian.bamboo.plan.PlanResultKey;

/**
 * A plan as the host caches it: its notification rules and its last result.
 */
public class ImmutablePlan {
    private final NotificationSet notificationSet = new NotificationSet();
    private PlanResultKey lastResultKey;

    public NotificationSet getNotificationSet() {
        return notificationSet;
    }

    /**
     * Null until the plan has a result.
     */
    public PlanResultKey getLastResultKey() {
        return lastResultKey;
    }

    public void setLastResultKey(PlanResultKey lastResultKey) {
        this.lastResultKey = lastResultKey;
    }
}
