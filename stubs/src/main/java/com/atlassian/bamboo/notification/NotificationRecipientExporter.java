// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.notification;

import com.atlassian.bamboo.specs.api.builders.notification.NotificationRecipient;
import com.atlassian.bamboo.specs.api.model.notification.NotificationRecipientProperties;
import com.atlassian.bamboo.specs.yaml.Node;

/**
 * Converts a plug-in's recipient to and from Bamboo Specs.
 */
public interface NotificationRecipientExporter {
    NotificationRecipient<?, ?> toSpecsEntity(String recipientKey, String recipientString);

    String importNotificationRecipient(NotificationRecipientProperties recipient);

    /**
     * A recipient that this exporter cannot read from the node: none.
     */
    default NotificationRecipient<?, ?> fromYaml(Node node) {
        return null;
    }

    Node toYaml(NotificationRecipientProperties recipient);
}
