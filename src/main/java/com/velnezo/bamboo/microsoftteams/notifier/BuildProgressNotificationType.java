/*
 * Notification condition type whose KEY lets AbstractChainAction pick out this plugin's rule among
 * a plan's notification rules.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.notification.AbstractNotificationType;
import com.atlassian.bamboo.notification.NotificationType;

public class BuildProgressNotificationType extends AbstractNotificationType implements NotificationType {
    public static final String KEY = "com.velnezo.bamboo.microsoft-teams-notifier:microsoftTeamsBuildType";
}
