/*
 * Converts Microsoft Teams recipients between Bamboo's stored recipient string, Specs builder
 * objects and YAML. The recipient string passes through each direction unchanged. toSpecsEntity
 * and fromYaml wrap it in a MicrosoftTeamsRecipient, and importNotificationRecipient and toYaml
 * read it back from MicrosoftTeamsRecipientProperties. In YAML it sits in a map under the key
 * microsoft-teams as a single recipientString entry.
 */
package com.velnezo.bamboo.microsoftteams.notifier.exporter;

import com.atlassian.bamboo.notification.NotificationRecipientExporter;
import com.atlassian.bamboo.specs.api.builders.notification.NotificationRecipient;
import com.atlassian.bamboo.specs.api.model.notification.NotificationRecipientProperties;
import com.atlassian.bamboo.specs.api.validators.common.ValidationContext;
import com.atlassian.bamboo.specs.model.notification.MicrosoftTeamsRecipientProperties;
import com.atlassian.bamboo.specs.yaml.MapNode;
import com.atlassian.bamboo.specs.yaml.Node;
import com.atlassian.bamboo.specs.yaml.StringNode;
import com.atlassian.bamboo.util.Narrow;
import com.google.common.collect.ImmutableMap;
import com.velnezo.bamboo.microsoftteams.notifier.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MicrosoftTeamsRecipientExporter implements NotificationRecipientExporter {

    @NotNull
    @Override
    public NotificationRecipient toSpecsEntity(@NotNull final String recipientKey, @NotNull final String recipientString) {
        return new MicrosoftTeamsRecipient(recipientString);
    }

    @NotNull
    @Override
    public String importNotificationRecipient(final NotificationRecipientProperties recipient) {
        // Narrow.downTo gives null when the properties belong to another recipient type, which
        // leads to the exception below.
        MicrosoftTeamsRecipientProperties notificationRecipient = Narrow.downTo(recipient, MicrosoftTeamsRecipientProperties.class);
        if (notificationRecipient != null) {
            return notificationRecipient.getRecipientString();
        }
        throw new IllegalStateException("Don't know how to import notification type class: " + recipient.getClass().getName());
    }

    @Override
    @Nullable
    public NotificationRecipient<?, ?> fromYaml(@NotNull final Node recipientsNode) {
        if (recipientsNode instanceof MapNode) {
            // A missing microsoft-teams map or a missing recipientString key both give null rather
            // than throwing.
            String recipientString = ((MapNode) recipientsNode).getOptionalMap("microsoft-teams")
                    .map(mapNode -> mapNode.getOptionalString("recipientString").map(StringNode::get).orElse(null)).orElse(null);

            // A null or blank string falls through to the interface's default handling, since the
            // constructor would reject it.
            if (StringUtils.isNotBlank(recipientString)) {
                return new MicrosoftTeamsRecipient(recipientString);
            }
        }
        return NotificationRecipientExporter.super.fromYaml(recipientsNode);
    }

    @Nullable
    @Override
    public Node toYaml(NotificationRecipientProperties recipient) {
        MicrosoftTeamsRecipientProperties notificationRecipient = Narrow.downTo(recipient, MicrosoftTeamsRecipientProperties.class);
        if (notificationRecipient != null) {
            // Writes the same nested shape fromYaml reads, e.g. microsoft-teams with
            // recipientString set to the stored value, so a recipient round-trips.
            return new MapNode(ImmutableMap.of("microsoft-teams", ImmutableMap.of("recipientString", notificationRecipient.getRecipientString())), ValidationContext.empty());
        }
        throw new IllegalStateException("Don't know how to convert notification type class: " + recipient.getClass().getName());
    }
}
