package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.ao.converters.SurveySettingsConverter;
import com.velnezo.v2.model.IdModel;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings that manage feedback system behaviour. They manage default cancellation period and
 * retake periods.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
@Persistence(entityType = SurveySettings.TYPE, converter = SurveySettingsConverter.class)
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SurveySettings implements IdModel {

    public static final String TYPE = "SURVEY_SETTINGS";

    /**
     * 7 × 86,400,000 = 604,800,000; this fits in an int, as does the two-week value below.
     */
    public static final long EVALUATION_CANCELLATION_PERIOD = 604800000; // 1 week in milliseconds

    public static final long LICENSE_CANCELLATION_PERIOD = 1209600000; // 2 weeks in milliseconds

    /**
     * 90 × 86,400,000 = 7,776,000,000, which is above Integer.MAX_VALUE, so the L suffix is
     * required; without it the literal does not compile.
     */
    public static final long SUBMISSION_PERIOD = 7776000000L; // 90 days in milliseconds

    // Settings identifier; the only field used for equality
    @EqualsAndHashCode.Include
    private Integer id;

    // Default cancellation period for evaluations.
    private long evaluationCancellationPeriod = EVALUATION_CANCELLATION_PERIOD;

    // Default cancellation period for license requests.
    private long licenseCancellationPeriod = LICENSE_CANCELLATION_PERIOD;

    // Default submission period for create new feedback.
    private long submissionPeriod = SUBMISSION_PERIOD;

    // If the feedback system is enabled or not.
    private boolean enabled = true;

}
