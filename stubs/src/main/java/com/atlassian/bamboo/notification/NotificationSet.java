// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.notification;

import java.util.LinkedHashSet;
import java.util.Set;

public class NotificationSet {
    private final Set<NotificationRule> notificationRules = new LinkedHashSet<>();

    public Set<NotificationRule> getNotificationRules() {
        return notificationRules;
    }
}
