// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.notification;

public interface NotificationTransport {
    void sendNotification(Notification notification);
}
