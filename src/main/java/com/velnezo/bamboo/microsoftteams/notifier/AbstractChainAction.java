/*
 * Sends a Microsoft Teams message for a chain event (start, job progress or finish) when the plan
 * has a matching notification rule. sendNotification loads the chain summary for the build and
 * picks the first rule whose condition and recipient type match this plugin. It then stops early
 * if the plugin is unlicensed, the recipient is disabled or the recipient's flag for this event is
 * off. Otherwise MicrosoftTeamsChainActionCreator builds the JSON payload, which is passed with
 * the recipient's webhook URL to PayloadSender.send. The resolver, base URL and license manager
 * are fixed at construction and shared by every call.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.notification.NotificationRule;
import com.atlassian.bamboo.utils.BambooUrl;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import org.apache.log4j.Logger;

public class AbstractChainAction {
    private static final Logger log = Logger.getLogger(AbstractChainAction.class);
    /**
     * Matched against each rule's recipient type; together with BuildProgressNotificationType.KEY
     * it selects the single rule this plugin acts on.
     */
    public static final String RECIPIENT_TYPE = "com.velnezo.bamboo.microsoft-teams-notifier:recipient.microsoftteams";
    private final BeansProvider beansProvider;
    @ComponentImport
    private final I18nResolver i18nResolver;
    private final BambooUrl bambooUrl;
    private final LicenseManager licenseManager;

    /**
     * Event kinds passed to sendNotification; skipNotification maps each one to a recipient flag,
     * and the creator maps each one to a title status.
     */
    public enum Notification {
        STARTED,
        JOB,
        FINISHED
    }

    public AbstractChainAction(BeansProvider beansProvider, I18nResolver i18nResolver, AdministrationConfigurationAccessor administrationConfigurationAccessor, LicenseManager licenseManager) {
        this.beansProvider = beansProvider;
        this.i18nResolver = i18nResolver;
        this.bambooUrl = new BambooUrl(administrationConfigurationAccessor);
        this.licenseManager = licenseManager;
    }

    public void sendNotification(BuildContext buildContext,
                                 ChainResultsSummary resultsSummary,
                                 Notification notification) {

        // The summary is reloaded from the results summary manager by plan result key, so the rule
        // search and the payload both use that stored copy.
        ChainResultsSummary chainResultSummary = (ChainResultsSummary) beansProvider.getResultsSummaryManager().getResultsSummary(buildContext.getPlanResultKey());
        NotificationRule notificationRule = chainResultSummary.getImmutablePlan().getNotificationSet().getNotificationRules().stream()
                .filter(r -> BuildProgressNotificationType.KEY.equals(r.getConditionKey()) && RECIPIENT_TYPE.equals(r.getRecipientType()))
                .findFirst()
                .orElse(null);

        if (notificationRule == null) {
            log.debug("No rules to execute");
            return;
        }

        // A null license manager skips this check and lets the notification go out.
        if (licenseManager != null && !licenseManager.isLicensed()) {
            log.error("You don't have valid licence for Microsoft Teams Bamboo Connector.");
            return;
        }

        MicrosoftTeamsNotificationRecipient.RecipientHolder recipientHolder = new MicrosoftTeamsNotificationRecipient.RecipientHolder(notificationRule.getRecipient());
        log.debug(
                "------------- MicrosoftTeamsNotificationTransport::sendNotification --------------");
        if(!recipientHolder.isEnabled()) {
            log.info("Notifications is disabled");
            return;
        }
        if(!skipNotification(notification, recipientHolder)) {
            // Failures while building or sending the payload are logged and not rethrown, so
            // sendNotification still returns normally.
            try {
                final String theContent = new MicrosoftTeamsChainActionCreator(i18nResolver, bambooUrl).createContent(buildContext, chainResultSummary,
                        notification, recipientHolder.getChannel());
                log.debug("Microsoft Teams event => " + theContent);
                new PayloadSender().send(recipientHolder.getWebhookUrl(), theContent);
            } catch (Exception e) {
                log.error("Error using Microsoft Teams API: " + e.getMessage(), e);
            }
        }
        else {
            log.debug("Notification " + notification + "is skipped, " + recipientHolder);
        }
    }

    /**
     * Returns true when the recipient has the flag for this event switched off; for example, a
     * FINISHED event is skipped when isBuildFinished is false.
     */
    private boolean skipNotification(Notification notification, MicrosoftTeamsNotificationRecipient.RecipientHolder recipientHolder) {
        switch (notification){
            case STARTED:
                return !recipientHolder.isBuildStarted();
            case JOB:
                return !recipientHolder.isBuildInProgress();
            case FINISHED:
                return !recipientHolder.isBuildFinished();
            default:
                return false;
        }
    }
}
