/*
 * Shared task configuration for the Teams build and deploy tasks, holding a webhook URL and a
 * message. generateTaskConfigMap copies both values from the submitted form into the stored task
 * config, and validate rejects blank values and an unlicensed plugin. The populate methods fill
 * the form context with empty values on create, or with the stored values on edit and view. Every
 * populate call also queries the license again and stores its negation under IS_NOT_LICENSED.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractMicrosoftTeamsTaskConfigurator extends AbstractTaskConfigurator {
    protected static final Logger log = Logger.getLogger(AbstractMicrosoftTeamsTaskConfigurator.class);
    protected LicenseManager licenseManager;

    public AbstractMicrosoftTeamsTaskConfigurator(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public Map<String, String> generateTaskConfigMap(final ActionParametersMap params, final TaskDefinition previousTaskDefinition) {
        // The parent map comes first, so the two plugin keys are added to whatever the base
        // configurator produces.
        final Map<String, String> config = super.generateTaskConfigMap(params, previousTaskDefinition);

        config.put(Constants.WEBHOOK_URL, params.getString(Constants.WEBHOOK_URL));
        config.put(Constants.MESSAGE, params.getString(Constants.MESSAGE));

        return config;
    }

    @Override
    public void validate(final ActionParametersMap params, final ErrorCollection errorCollection) {
        // Errors accumulate in the collection, so a missing license and both blank fields are all
        // reported in one pass.
        super.validate(params, errorCollection);

        if (!licenseManager.isLicensed()) {
            errorCollection.addError("msteams.licenseerror", "License expired");
            log.error("License expired");
        }

        validateFieldNotEmpty(params, Constants.WEBHOOK_URL, "msteams.fieldempty", errorCollection);
        validateFieldNotEmpty(params, Constants.MESSAGE, "msteams.fieldempty", errorCollection);
    }

    @Override
    public void populateContextForCreate(final Map<String, Object> context) {
        super.populateContextForCreate(context);

        context.put(Constants.WEBHOOK_URL, "");
        context.put(Constants.MESSAGE, "");

        checkLicense(context);
    }

    @Override
    public void populateContextForEdit(final Map<String, Object> context, final TaskDefinition taskDefinition) {
        super.populateContextForEdit(context, taskDefinition);

        context.put(Constants.WEBHOOK_URL, taskDefinition.getConfiguration().get(Constants.WEBHOOK_URL));
        context.put(Constants.MESSAGE, taskDefinition.getConfiguration().get(Constants.MESSAGE));

        checkLicense(context);
    }

    @Override
    public void populateContextForView(final Map<String, Object> context, final TaskDefinition taskDefinition) {
        super.populateContextForView(context, taskDefinition);

        context.put(Constants.WEBHOOK_URL, taskDefinition.getConfiguration().get(Constants.WEBHOOK_URL));
        context.put(Constants.MESSAGE, taskDefinition.getConfiguration().get(Constants.MESSAGE));

        checkLicense(context);
    }

    private void validateFieldNotEmpty(ActionParametersMap params, String fieldName, String errorFieldName, ErrorCollection errorCollection) {
        // isBlank treats null, empty and whitespace-only values such as "   " as empty; the error
        // is keyed by the field name, so it attaches to that form field.
        if (StringUtils.isBlank(params.getString(fieldName))) {
            errorCollection.addError(fieldName, "The field is empty");
            log.error("The field is empty");
        }
    }

    private void checkLicense(Map<String, Object> context) {
        // A true value means there is no valid license; isLicensed runs on every call, so the flag
        // reflects the license at the time the form is rendered.
        context.put(Constants.IS_NOT_LICENSED, !licenseManager.isLicensed());
    }
}
