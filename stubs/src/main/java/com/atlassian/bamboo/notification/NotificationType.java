// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.notification;

/**
 * A condition that a plan's notification rule can be set on.
 */
public interface NotificationType {
}
