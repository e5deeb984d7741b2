/*
 * Carries a Teams recipient through Bamboo Specs as nothing but its stored configuration string.
 * That string is tied to the recipient module key by one shared module-properties constant, and
 * validation only requires that it not be blank.
 */
package com.atlassian.bamboo.specs.model.notification;

import com.atlassian.bamboo.specs.api.model.AtlassianModuleProperties;
import com.atlassian.bamboo.specs.api.model.notification.NotificationRecipientProperties;
import com.atlassian.bamboo.specs.api.validators.common.ImporterUtils;
import com.velnezo.bamboo.microsoftteams.notifier.AbstractChainAction;

/**
 * Specs properties of the Teams recipient: its stored string, unchanged.
 */
public class MicrosoftTeamsRecipientProperties extends NotificationRecipientProperties {
    /**
     * Built once for all instances from the recipient type key; JobsTest checks that
     * getCompleteModuleKey returns that key.
     */
    private static final AtlassianModuleProperties ATLASSIAN_PLUGIN = new AtlassianModuleProperties(AbstractChainAction.RECIPIENT_TYPE);

    private final String recipientString;

    public MicrosoftTeamsRecipientProperties(String recipientString) {
        this.recipientString = recipientString;
    }

    public String getRecipientString() {
        return recipientString;
    }

    @Override
    public AtlassianModuleProperties getAtlassianPlugin() {
        return ATLASSIAN_PLUGIN;
    }

    @Override
    public void validate() {
        // A blank string fails validation here, so importing such a recipient is refused.
        ImporterUtils.checkNotBlank("recipientString", recipientString);
    }
}
