/*
 * Sends one Microsoft Teams message per Bamboo notification event. The constructor resolves the
 * recipient's webhook URL and channel through the custom variable context and copies its flags, so
 * each instance is fixed to one recipient and one result. sendNotification checks the enabled flag
 * and the license. It then builds the message text with MicrosoftTeamsEventCreator from the stored
 * summaries and posts it through its own PayloadSender. Any failure is logged here and never
 * reaches the caller.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MicrosoftTeamsNotificationTransport implements NotificationTransport {
    private final static Logger log = Logger.getLogger(MicrosoftTeamsNotificationTransport.class);

    private final String webhookUrl;
    private final String channel;
    /**
     * Boxed flags, so null is possible; only enabled is null-checked in sendNotification, the
     * other two are passed to the event creator as they are.
     */
    private final Boolean includeImage;
    private final Boolean enabled;
    private final Boolean includeArtifacts;
    /**
     * Either summary may be null and is handed to the event creator unchanged.
     */
    private final @Nullable ResultsSummary resultsSummary;
    private final @Nullable DeploymentResult deploymentResult;
    /**
     * Null means sendNotification skips the license check entirely.
     */
    private final @Nullable LicenseManager licenseManager;
    /**
     * The caller's list itself is kept, not a copy, and is passed to the event creator on every
     * send.
     */
    private final List<String> errors;
    private final I18nResolver i18nResolver;
    private final PayloadSender payloadSender;
    private final String baseUrl;

    public MicrosoftTeamsNotificationTransport(@NotNull final MicrosoftTeamsNotificationRecipient.RecipientHolder recipientHolder,
                                    @Nullable ResultsSummary resultsSummary,
                                    @Nullable DeploymentResult deploymentResult,
                                    @Nullable LicenseManager licenseManager,
                                    @NotNull final CustomVariableContext customVariableContext,
                                    @NotNull final List<String> errors,
                                    @NotNull final I18nResolver i18nResolver,
                                    final String baseUrl) {
        this.errors = errors;

        // Bamboo variables are resolved once, at construction, so this instance keeps the values
        // as they were then.
        this.webhookUrl = customVariableContext.substituteString(recipientHolder.getWebhookUrl());
        this.channel = customVariableContext.substituteString(recipientHolder.getChannel());
        this.includeImage = recipientHolder.isIncludeImage();
        this.enabled = recipientHolder.isEnabled();
        this.includeArtifacts = recipientHolder.isIncludeArtifacts();

        this.resultsSummary = resultsSummary;
        this.deploymentResult = deploymentResult;
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;

        // PayloadSender holds no per-instance state and builds a fresh HTTP client on each send,
        // so one per transport is enough.
        this.payloadSender = new PayloadSender();
        this.baseUrl = baseUrl;

        log.debug("MicrosoftTeamsNotificationTransport constructor");
        // the webhook URL carries an access token, so only its presence is logged
        log.debug("webhookUrl configured = " + (webhookUrl != null && !webhookUrl.isEmpty()));
        log.debug("channel = " + channel);
        log.debug("includeImage = " + includeImage);
        log.debug("enabled = " + enabled);
    }

    @Override
    public void sendNotification(@NotNull Notification notification) {
        log.debug("------------- MicrosoftTeamsNotificationTransport::sendNotification --------------");

        // Only an explicit false disables sending; a null flag counts as enabled.
        if (enabled != null && !enabled) {
            log.info("Notifications is disabled");
            return;
        }
        // An unlicensed install logs an error and sends nothing.
        if (licenseManager != null && !licenseManager.isLicensed()) {
            log.error("You don't have valid licence for Microsoft Teams Bamboo Connector.");
            return;
        }

        // Catches everything from building or posting, including the RuntimeException
        // PayloadSender throws for HTTP status 400 and above.
        try {
            final MicrosoftTeamsEventCreator microsoftTeamsEventCreator = new MicrosoftTeamsEventCreator(i18nResolver);
            final String content = microsoftTeamsEventCreator.create(notification, resultsSummary, deploymentResult, channel, includeImage, baseUrl, includeArtifacts, errors);
            log.debug("Microsoft Teams event => " + content);
            payloadSender.send(webhookUrl, content);
        } catch (final Exception e) {
            log.error("Error using Microsoft Teams API: " + e.getMessage(), e);
        }
    }
}
