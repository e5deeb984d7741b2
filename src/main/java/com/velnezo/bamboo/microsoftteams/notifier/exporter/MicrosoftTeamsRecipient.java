/*
 * Bamboo Specs builder for a Microsoft Teams recipient, holding one recipient string that build()
 * wraps in MicrosoftTeamsRecipientProperties.
 */
package com.velnezo.bamboo.microsoftteams.notifier.exporter;

import com.atlassian.bamboo.specs.api.builders.notification.NotificationRecipient;
import com.atlassian.bamboo.specs.api.validators.common.ImporterUtils;
import com.atlassian.bamboo.specs.model.notification.MicrosoftTeamsRecipientProperties;

import org.jetbrains.annotations.NotNull;

public class MicrosoftTeamsRecipient extends NotificationRecipient<MicrosoftTeamsRecipient, MicrosoftTeamsRecipientProperties> {
    private String recipientString;

    public MicrosoftTeamsRecipient(String recipientString) {
        // Rejects a blank string at construction, so build() is never reached with one.
        ImporterUtils.checkNotBlank("recipientString", recipientString);

        this.recipientString = recipientString;
    }

    @Override
    @NotNull
    protected MicrosoftTeamsRecipientProperties build() {
        return new MicrosoftTeamsRecipientProperties(recipientString);
    }
}
