/*
 * Records each user's response to a survey and decides when that survey may be shown again, then
 * builds the data map a client needs to display it. Submit and cancel load the stored record by
 * user and survey, update one side's count and timestamp while clearing the other side, and save
 * through the validator. getSurveyData asks showSurvey, which compares time elapsed since
 * installation, submission or cancellation with periods held in the stored settings, using
 * stricter rules when the license is evaluation or absent. Subclasses supply the plugin, settings
 * and tenant keys and each user's role and email.
 */
package com.velnezo.component;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.velnezo.model.SurveySettings;
import com.velnezo.model.User;
import com.velnezo.model.UserSurvey;
import com.velnezo.v2.ao.converters.UserSurveyConverter;
import com.velnezo.v2.ao.impl.UserSurveyRepository;
import com.velnezo.v2.validation.RecordValidator;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@Slf4j
public abstract class AbstractUserSurveyManager implements UserSurveyManager {
    protected final ApplicationProperties applicationProperties;
    protected final PluginLicenseManager pluginLicenseManager;
    protected final PluginSettings pluginSettings;
    protected final PluginAccessor pluginAccessor;

    protected final UserSurveyRepository surveyRepository;
    protected final RecordValidator recordValidator;

    public AbstractUserSurveyManager(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport PluginAccessor pluginAccessor,
            UserSurveyRepository surveyRepository,
            RecordValidator recordValidator
    ) {
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        // getPluginSettingsKey runs inside the superclass constructor, before any subclass field
        // is assigned, so implementations must not read subclass state.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(getPluginSettingsKey());
        this.pluginAccessor = pluginAccessor;

        this.surveyRepository = surveyRepository;
        this.recordValidator = recordValidator;
    }

    /**
     * Validation runs before the write, so only a record the validator lets through reaches the
     * repository.
     */
    public UserSurvey save(UserSurvey survey) {
        recordValidator.validate(survey);
        return surveyRepository.save(survey);
    }

    public UserSurvey getSurvey(String userKey, String surveyId) {
        // The converter folds user key and survey id into one repository key; callers treat a null
        // result as "no record yet".
        return surveyRepository.getByKey(UserSurveyConverter.getKey(userKey, surveyId), UserSurvey.class);
    }

    public SurveySettings getSurveySettings() {
        // When nothing is stored, a fresh SurveySettings is returned but not persisted, so its
        // constructor defaults apply until settings are saved.
        return Optional
            .ofNullable(surveyRepository.getByKey("SURVEY_SETTINGS", SurveySettings.class))
            .orElseGet(SurveySettings::new);
    }

    @Override
    public void resetSurvey(String surveyId) {
        // Deletes every record tagged with this survey id, i.e. all users' responses, the same set
        // getSurveys returns.
        surveyRepository.deleteByTag(surveyId, UserSurvey.class);
    }

    public UserSurvey submitSurvey(String userKey, String surveyId) {
        UserSurvey survey = getSurvey(userKey, surveyId);
        // A user's first submit or cancel creates the record.
        survey = survey == null ? new UserSurvey() : survey;

        survey.setUserKey(userKey);
        survey.setSurveyId(surveyId);
        survey.setSubmittedAt(new Date());
        // Submitting also clears the cancellation fields, so showSurvey afterwards measures from
        // the submission time only.
        survey.setSubmitCount(survey.getSubmitCount() + 1);

        // reset cancellation time
        survey.setCancelCount(0);
        survey.setCancelledAt(null);
        return save(survey);
    }

    public UserSurvey cancelSurvey(String userKey, String surveyId) {
        UserSurvey survey = getSurvey(userKey, surveyId);
        survey = survey == null ? new UserSurvey() : survey;

        survey.setUserKey(userKey);
        survey.setSurveyId(surveyId);
        survey.setCancelledAt(new Date());
        // Cancelling clears the submission fields, so the cancellation period, not the submission
        // period, governs the next showing.
        survey.setCancelCount(survey.getCancelCount() + 1);

        // reset submission time
        survey.setSubmitCount(0);
        survey.setSubmittedAt(null);
        return save(survey);
    }

    public Map<String, Object> getSurveyData(User user, String surveyId, Location location) {
        // Any exception, including one from a null user, is logged and turned into null, so
        // callers cannot tell "not shown" from a failure.
        try {
            if (!showSurvey(user.getUserKey(), surveyId)) {
                return null;
            }

            return buildSurveyData(location, user, surveyId);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Example with the defaults set by resetSettings: a licensed user who cancelled 10 days ago
     * gets false because 10 days is under 14, and true after 15 days; an evaluation user who never
     * answered, 3 days after installation, gets false because 3 is under 7.
     */
    protected boolean showSurvey(String userKey, String surveyId) {
        SurveySettings settings = getSurveySettings();

        if (!settings.isEnabled()) {
            log.debug("Survey is disabled");
            return false;
        }

        UserSurvey survey = getSurvey(userKey, surveyId);
        Date now = new Date();
        Date installationDate = getInstallationDate();

        // No license at all also takes this branch, because isEvaluationLicense returns true when
        // none is defined.
        if (isEvaluationLicense()) {
            if (survey == null || survey.getSubmittedAt() == null && survey.getCancelledAt() == null) {
                // Evaluation installs wait one evaluation cancellation period after installation
                // before the first showing.
                return now.getTime() - installationDate.getTime() > settings.getEvaluationCancellationPeriod();
            }

            // Submission wins when present; the cancellation branch below runs only with
            // submittedAt null and cancelledAt set.
            if (survey.getSubmittedAt() != null) {
                // submission period sequence
                return now.getTime() - survey.getSubmittedAt().getTime() > settings.getSubmissionPeriod();
            }

            return now.getTime() - survey.getCancelledAt().getTime() > settings.getEvaluationCancellationPeriod();
        }

        // Licensed users who have never answered see the survey at once.
        if (survey == null || (survey.getSubmittedAt() == null && survey.getCancelledAt() == null)) {
            return true;
        }

        if (survey.getSubmittedAt() != null) {
            // submission period sequence
            return now.getTime() - survey.getSubmittedAt().getTime() > settings.getSubmissionPeriod();
        }

        return now.getTime() - survey.getCancelledAt().getTime() > settings.getLicenseCancellationPeriod();
    }

    /**
     * When the date is unknown or lookup throws, the current time is returned, making elapsed time
     * about zero, so an evaluation user with no response is not shown the survey.
     */
    private Date getInstallationDate() {
        try {
            Plugin plugin = this.pluginAccessor.getPlugin(getPluginKey());

            if (plugin != null && plugin.getDateInstalled() != null) {
                return plugin.getDateInstalled();
            } else {
                log.warn("Plugin '{}' installation date is not detected", getPluginKey());
            }
        } catch (Exception e) {
            log.warn(e.getMessage());
        }

        return new Date();
    }

    private boolean isEvaluationLicense() {
        if (pluginLicenseManager.getLicense().isDefined()) {
            return pluginLicenseManager.getLicense().get().isEvaluation();
        }

        return true;
    }

    /**
     * Fields before the try are always set or the exception reaches getSurveyData; a failure
     * inside the try leaves later metadata out but still returns the partial map.
     */
    protected Map<String, Object> buildSurveyData(Location location, User user, String surveyId) {
        Map<String, Object> result = new HashMap<>();

        // user data
        result.put("form_id", surveyId);
        result.put("base_url", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        result.put("user_id", user.getUserKey());
        result.put("survey_type", getSurveyType());
        result.put("location", location.getKey());

        // metadata
        result.put("app_id", getPluginKey());
        String tenantId = getTenantId();
        result.put("tenant_id", tenantId);
        result.put("hosting_type", "DC");

        try {
            // apply app version
            result.put("app_version", pluginAccessor.getPlugin(getPluginKey()).getPluginInformation().getVersion());

            // apply user metadata
            getUserEmail(user).ifPresent(it -> result.put("email", it));
            getUserRole(user).ifPresent(it -> result.put("user_role", it));

            // The license is fetched again rather than reused; a missing license reports the same
            // inactive/evaluation values isEvaluationLicense assumes.
            if (pluginLicenseManager.getLicense().isDefined()) {
                PluginLicense license = pluginLicenseManager.getLicense().get();
                result.put("license_status", license.isActive() ? "active" : "inactive");
                result.put("sen", license.getSupportEntitlementNumber().getOrElse("unknown"));
                result.put("license_type", license.isEvaluation() ? "evaluation" : "commercial");
            } else {
                log.debug("License is not defined");
                result.put("license_status", "inactive");
                result.put("license_type", "evaluation");
                result.put("sen", "unknown");
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }

        return result;
    }

    protected abstract Optional<String> getUserRole(User user);

    protected abstract Optional<String> getUserEmail(User user);

    private String getSurveyType() {
        return "nps-survey";
    }

    public String getTenantId() {
        // The tenant id is created on first call and stored under the tenant key, so later calls
        // return the same value.
        String clientKey = (String) pluginSettings.get(getTenantKey());

        if (StringUtils.isBlank(clientKey)) {
            clientKey = UUID.randomUUID().toString();
            pluginSettings.put(getTenantKey(), clientKey);
        }

        return clientKey;
    }

    public List<UserSurvey> getSurveys(String surveyId) {
        return surveyRepository.getByTag(surveyId, UserSurvey.class);
    }

    /**
     * Existing settings are loaded first so only these four fields are overwritten.
     */
    public SurveySettings resetSettings() {
        SurveySettings surveySettings = getSurveySettings();

        // Periods are milliseconds: 7 × 86,400,000 = 604,800,000.
        surveySettings.setEvaluationCancellationPeriod(DateUtils.MILLIS_PER_DAY * 7);
        surveySettings.setLicenseCancellationPeriod(DateUtils.MILLIS_PER_DAY * 14);
        surveySettings.setSubmissionPeriod(DateUtils.MILLIS_PER_DAY * 90);
        surveySettings.setEnabled(true);

        return saveSurveySettings(surveySettings);
    }

    @Override
    public SurveySettings saveSurveySettings(SurveySettings surveySettings) {
        // Unlike save, settings are written without going through the record validator.
        return surveyRepository.save(surveySettings);
    }

    protected abstract String getTenantKey();

    protected abstract String getPluginSettingsKey();

    protected abstract String getPluginKey();

    /**
     * Its key is copied into the "location" entry of the survey data map.
     */
    public interface Location {
        String getKey();
    }
}
