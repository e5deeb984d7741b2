/*
 * Acts as a Bamboo notification recipient that keeps webhook settings for a chat channel and hands
 * them, with the current build or deployment result, to a transport. populate reads form
 * parameters and init reads a saved string, and both land in a RecipientHolder, which
 * getRecipientConfig writes back out as a pipe-delimited string. The plan, results summary and
 * deployment result arrive through setters and are kept as mutable fields. getTransports reads
 * whatever those setters last stored, collects build errors from the failed jobs of the chain
 * result, and returns one transport that carries all of it.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.deployments.notification.DeploymentResultAwareNotificationRecipient;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.notification.NotificationRecipient;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.results.ExtraBuildResultsData;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.sal.message.BambooI18nResolver;
import com.atlassian.bamboo.utils.BambooUrl;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-notification data lives in plain instance fields, so each transport is built from the values
 * set most recently on this instance.
 */
@Named("MicrosoftTeamsNotificationRecipient")
public class MicrosoftTeamsNotificationRecipient extends AbstractNotificationRecipient
        implements DeploymentResultAwareNotificationRecipient, NotificationRecipient.RequiresPlan, NotificationRecipient.RequiresResultSummary {
    private final static Logger log = Logger.getLogger(MicrosoftTeamsNotificationRecipient.class);

    /**
     * Supplies the template renderer and the results summary manager. A null renderer makes the
     * HTML methods throw, while a null manager makes the parent-summary lookup be skipped.
     */
    private final BeansProvider beansProvider;
    /**
     * Starts with the defaults: null webhook and channel, and every flag true, until populate
     * changes it or init replaces it.
     */
    private RecipientHolder recipientHolder = new RecipientHolder();
    private ImmutablePlan plan;
    private ResultsSummary resultsSummary;
    private DeploymentResult deploymentResult;
    /**
     * The constructor sets this and setCustomVariableContext can replace it; each new transport
     * receives the current value.
     */
    @ComponentImport
    private CustomVariableContext customVariableContext;
    /**
     * Used both for the licence flag in the edit and view templates and by each transport.
     */
    private final LicenseManager licenseManager;
    @ComponentImport
    private final I18nResolver i18nResolver;
    private BambooUrl bambooUrl;

    @Inject
    public MicrosoftTeamsNotificationRecipient(
            BeansProvider beansProvider,
            @ComponentImport CustomVariableContext customVariableContext,
            LicenseManager licenseManager,
            @ComponentImport I18nBeanFactory i18nBeanFactory,
            AdministrationConfigurationAccessor administrationConfigurationAccessor) {
        this.beansProvider = beansProvider;
        this.customVariableContext = customVariableContext;
        this.licenseManager = licenseManager;
        // Built once here and passed to every transport that getTransports creates.
        this.i18nResolver = new BambooI18nResolver(i18nBeanFactory);
        // The base URL is read from this in absolute form on each getTransports call, and it feeds
        // the artifact links.
        this.bambooUrl = new BambooUrl(administrationConfigurationAccessor);
    }

    @Override
    public void populate(@NotNull Map<String, String[]> params) {
        log.debug("populate::parameters");
        for (String parameter : params.keySet()) {
            log.debug("parameter " + parameter + " = " + params.get(parameter)[0]);
        }

        // When the key repeats, the last value wins; a missing key or empty value array leaves the
        // current webhook URL unchanged.
        if (params.containsKey(Constants.WEBHOOK_URL) && params.get(Constants.WEBHOOK_URL).length > 0) {
            int i = params.get(Constants.WEBHOOK_URL).length - 1;
            recipientHolder.setWebhookUrl(params.get(Constants.WEBHOOK_URL)[i]);
        }

        // The channel follows the same last-value rule and is likewise left unchanged when absent.
        if (params.containsKey(Constants.CHANNEL) && params.get(Constants.CHANNEL).length > 0) {
            int i = params.get(Constants.CHANNEL).length - 1;
            recipientHolder.setChannel(params.get(Constants.CHANNEL)[i]);
        }

        // Unlike the two string fields, a flag whose key is absent is reset to false, because
        // getBooleanParameter returns false for a missing key.
        recipientHolder.setIncludeImage(getBooleanParameter(params, Constants.INCLUDE_IMAGE));
        recipientHolder.setEnabled(getBooleanParameter(params, Constants.ENABLED));
        // These keys match the ones in toConfigMap, so values shown in the edit form come back
        // under the same names.
        recipientHolder.setIncludeArtifacts(getBooleanParameter(params, Constants.INCLUDE_ARTIFACTS));
        recipientHolder.setBuildStarted(getBooleanParameter(params, Constants.BUILD_STARTED));
        recipientHolder.setBuildInProgress(getBooleanParameter(params, Constants.BUILD_IN_PROGRESS));
        recipientHolder.setBuildFinished(getBooleanParameter(params, Constants.BUILD_FINISHED));

        log.debug("configuration: " + recipientHolder);
    }

    /**
     * Reads the last value and treats only "true" or "t" as true, while anything else, a missing
     * key or an empty array gives false. For example, the values ["false", "true"] give true.
     */
    private boolean getBooleanParameter(@NotNull Map<String, String[]> params, String paramName) {
        if (params.containsKey(paramName) && params.get(paramName).length > 0) {
            int i = params.get(paramName).length - 1;
            String value = params.get(paramName)[i];
            return "true".equals(value) || "t".equals(value);
        } else
            return false;
    }

    @Override
    public void init(@Nullable String configurationData) {
        // Replaces the whole holder, discarding any earlier populate values; a null or blank
        // string yields all the defaults.
        recipientHolder = new RecipientHolder(configurationData);
        log.debug("init = " + recipientHolder);

    }

    @NotNull
    @Override
    public String getRecipientConfig() {
        log.debug("getRecipientConfig::recipientConfig = " + recipientHolder.toConfigString());
        // For example, webhook W, channel C and only includeImage false give W|C|f||||||, which
        // has eight delimiters.
        return recipientHolder.toConfigString();
    }

    @NotNull
    @Override
    public String getEditHtml() {
        // The template path comes from the module descriptor, which the cast requires to be a
        // NotificationRecipientModuleDescriptor.
        String editTemplateLocation = ((NotificationRecipientModuleDescriptor) getModuleDescriptor()).getEditTemplate();
        // A null renderer or a null rendering result throws NullPointerException instead of
        // returning empty HTML.
        return Objects.requireNonNull(Objects.requireNonNull(beansProvider.getTemplateRenderer()).render(editTemplateLocation, populateContext()));
    }

    private Map<String, Object> populateContext() {
        // Works on a copy of the holder's map, so adding the licence flag leaves the holder
        // unchanged; IS_NOT_LICENSED is true when the licence manager reports no licence.
        final HashMap<String, Object> context = new HashMap<>(recipientHolder.toConfigMap());
        context.put(Constants.IS_NOT_LICENSED, !licenseManager.isLicensed());
        log.debug("populateContext = " + context);
        return context;
    }

    @NotNull
    @Override
    public String getViewHtml() {

        // Renders the same context as the edit form, with only the template differing.
        String viewTemplateLocation = ((NotificationRecipientModuleDescriptor) getModuleDescriptor()).getViewTemplate();
        return Objects.requireNonNull(Objects.requireNonNull(beansProvider.getTemplateRenderer()).render(viewTemplateLocation, populateContext()));
    }

    @NotNull
    @Override
    public List<NotificationTransport> getTransports() {
        final List<NotificationTransport> list = Lists.newArrayList();
        // Looks up the chain-level summary so that errors from every failed job are collected, not
        // only those of the current one.
        ChainResultsSummary chainResultsSummary = getChainResultsSummary();
        List<String> errors = new ArrayList<>();
        // Each failed job's build errors are appended in the order the summary returns them. With
        // no chain or no failures the list stays empty, and the message gets no errors fact.
        if(chainResultsSummary != null && chainResultsSummary.getFailedJobResults().size() > 0){
            chainResultsSummary.getFailedJobResults().forEach(failedJobResult -> {
                ExtraBuildResultsData extraBuildResultsData = failedJobResult.getExtraBuildResultsData();
                if(extraBuildResultsData != null && extraBuildResultsData.getBuildErrors().size() > 0){
                    errors.addAll(extraBuildResultsData.getBuildErrors());
                }
            });
        }
        // Each call returns exactly one transport, built from the current field values and the
        // absolute base URL.
        list.add(new MicrosoftTeamsNotificationTransport(
                recipientHolder,
                resultsSummary,
                deploymentResult,
                licenseManager,
                customVariableContext,
                errors,
                i18nResolver,
                bambooUrl.getBaseUrl(UrlMode.ABSOLUTE)
        ));

        return list;
    }

    /**
     * A ChainResultsSummary is returned as is, while any other summary, including null, is passed
     * to the manager to look up its parent. Null comes back when there is no manager; otherwise
     * the manager's answer is returned unchanged.
     */
    private ChainResultsSummary getChainResultsSummary(){
        if(this.resultsSummary instanceof ChainResultsSummary) {
            return (ChainResultsSummary) this.resultsSummary;
        }else if(beansProvider.getResultsSummaryManager() != null){
            return beansProvider.getResultsSummaryManager().getParentResultSummary(this.resultsSummary);
        }

        return null;
    }

    /**
     * Both overloads store into the same field; a Plan fits because it is assignable to
     * ImmutablePlan.
     */
    @Override
    public void setPlan(@Nullable Plan plan) {
        this.plan = plan;
    }

    @Override
    public void setPlan(@Nullable ImmutablePlan plan) {
        this.plan = plan;
    }

    @Override
    public void setDeploymentResult(@Nullable DeploymentResult deploymentResult) {
        this.deploymentResult = deploymentResult;
    }

    @Override
    public void setResultsSummary(@Nullable ResultsSummary resultsSummary) {
        this.resultsSummary = resultsSummary;
    }

    /**
     * Replaces the context set by the constructor; later getTransports calls pass this one on.
     */
    public void setCustomVariableContext(CustomVariableContext customVariableContext) {
        this.customVariableContext = customVariableContext;
    }

    /**
     * Holds one recipient's settings and converts them to and from the saved pipe-delimited string
     * and the template map. Slot order is fixed: webhook, channel, then the six flags from
     * includeImage to includeArtifacts.
     */
    public static class RecipientHolder {
        /**
         * Used only when writing; parsing splits on the escaped form \\| because split takes a
         * regular expression.
         */
        public static final String DELIMITER = "|";

        private String webhookUrl = null;
        private String channel = null;
        private boolean includeImage = true;
        private boolean enabled = true;
        private boolean buildStarted = true;
        private boolean buildInProgress = true;
        private boolean buildFinished = true;
        private boolean includeArtifacts = true;

        public RecipientHolder(String recipientConfig) {
            log.debug("parse recipientConfig: " + recipientConfig);
            if (StringUtils.isNotBlank(recipientConfig)) {
                // split drops trailing empty strings, so the bare pipes written for true flags
                // disappear and flagFromString's length check turns them back into true. For
                // example, W|C|f|||||| splits to [W, C, f], which gives includeImage false and
                // every later flag true.
                String[] configValues = recipientConfig.split("\\|");

                if (configValues.length > 0) {
                    // A config that starts with a pipe, such as |C, stores an empty string here
                    // rather than null.
                    webhookUrl = configValues[0];
                    log.debug("webhookUrl = " + webhookUrl);
                }
                if (configValues.length > 1) {
                    channel = configValues[1];
                    log.debug("channel = " + channel);
                }

                // Flags are stored so that an empty or missing slot means true, and "true" or "t"
                // also mean true; "f" or any other text means false.
                includeImage = flagFromString(configValues, 2);

                enabled = flagFromString(configValues, 3);

                buildStarted = flagFromString(configValues, 4);

                buildInProgress = flagFromString(configValues, 5);

                buildFinished = flagFromString(configValues, 6);

                includeArtifacts = flagFromString(configValues, 7);
            }
        }

        /**
         * Always writes a delimiter but writes "f" only for false, so a true flag adds no
         * characters and reads back as true.
         */
        private static void addBooleanToConfig(StringBuilder recipientConfig, boolean flag) {
            recipientConfig.append(DELIMITER);
            if (!flag)
                recipientConfig.append("f");
        }

        private static boolean flagFromString(String[] configValues, int index) {
            if (configValues.length > index) {
                String value = configValues[index];
                return StringUtils.isEmpty(value) || "true".equals(value) || "t".equals(value);
            } else
                return true;
        }

        /**
         * A null or blank webhook or channel becomes an empty slot, and the string always ends
         * with a delimiter, giving eight delimiters in all.
         */
        public String toConfigString() {
            StringBuilder recipientConfig = new StringBuilder();
            if (StringUtils.isNotBlank(webhookUrl)) {
                recipientConfig.append(webhookUrl);
            }
            recipientConfig.append(DELIMITER);
            if (StringUtils.isNotBlank(channel)) {
                recipientConfig.append(channel);
            }
            addBooleanToConfig(recipientConfig, includeImage);
            addBooleanToConfig(recipientConfig, enabled);
            addBooleanToConfig(recipientConfig, buildStarted);
            addBooleanToConfig(recipientConfig, buildInProgress);
            addBooleanToConfig(recipientConfig, buildFinished);
            addBooleanToConfig(recipientConfig, includeArtifacts);
            recipientConfig.append(DELIMITER);

            return recipientConfig.toString();
        }

        /**
         * A null webhook or channel is left out of the map rather than stored as null, while all
         * six flags are always present as Boolean values.
         */
        public Map<String, Object> toConfigMap() {
            final HashMap<String, Object> context = Maps.newHashMap();

            if (webhookUrl != null) {
                context.put(Constants.WEBHOOK_URL, webhookUrl);
            }
            if (channel != null) {
                context.put(Constants.CHANNEL, channel);
            }
            context.put(Constants.INCLUDE_IMAGE, includeImage);
            context.put(Constants.ENABLED, enabled);
            context.put(Constants.BUILD_STARTED, buildStarted);
            context.put(Constants.BUILD_IN_PROGRESS, buildInProgress);
            context.put(Constants.BUILD_FINISHED, buildFinished);
            context.put(Constants.INCLUDE_ARTIFACTS, includeArtifacts);

            return context;
        }

        public String getWebhookUrl() {
            return this.webhookUrl;
        }

        public String getChannel() {
            return this.channel;
        }

        public boolean isIncludeImage() {
            return this.includeImage;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public boolean isBuildStarted() {
            return this.buildStarted;
        }

        public boolean isBuildInProgress() {
            return this.buildInProgress;
        }

        public boolean isBuildFinished() {
            return this.buildFinished;
        }

        public boolean isIncludeArtifacts() {
            return this.includeArtifacts;
        }

        public void setWebhookUrl(String webhookUrl) {
            this.webhookUrl = webhookUrl;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setIncludeImage(boolean includeImage) {
            this.includeImage = includeImage;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setBuildStarted(boolean buildStarted) {
            this.buildStarted = buildStarted;
        }

        public void setBuildInProgress(boolean buildInProgress) {
            this.buildInProgress = buildInProgress;
        }

        public void setBuildFinished(boolean buildFinished) {
            this.buildFinished = buildFinished;
        }

        public void setIncludeArtifacts(boolean includeArtifacts) {
            this.includeArtifacts = includeArtifacts;
        }

        /**
         * Keeps every field at its default, the same result as parsing a blank config string.
         */
        public RecipientHolder() {
        }

        /**
         * Appears in the debug logs from populate and init, and prints the webhook URL in full.
         */
        @Override
        public String toString() {
            return "MicrosoftTeamsNotificationRecipient.RecipientHolder(webhookUrl=" + this.getWebhookUrl() + ", channel=" + this.getChannel() + ", includeImage=" + this.isIncludeImage() + ", enabled=" + this.isEnabled() + ", buildStarted=" + this.isBuildStarted() + ", buildInProgress=" + this.isBuildInProgress() + ", buildFinished=" + this.isBuildFinished() + ", includeArtifacts=" + this.isIncludeArtifacts() + ")";
        }
    }
}
