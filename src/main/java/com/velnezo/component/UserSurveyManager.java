/*
 * Contract for storing per-user survey responses and settings, deciding survey display through
 * getSurveyData, and exposing a persistent tenant id; AbstractUserSurveyManager implements it.
 */
package com.velnezo.component;

import com.velnezo.model.SurveySettings;
import com.velnezo.model.User;
import com.velnezo.model.UserSurvey;

import java.util.List;
import java.util.Map;

public interface UserSurveyManager {
    UserSurvey save(UserSurvey survey);
    SurveySettings getSurveySettings();
    UserSurvey getSurvey(String userKey, String surveyId);
    void resetSurvey(String surveyId);
    UserSurvey submitSurvey(String userKey, String surveyId);
    UserSurvey cancelSurvey(String userKey, String surveyId);
    /**
     * Returns null when the survey should not be shown or building the data fails.
     */
    Map<String, Object> getSurveyData(User user, String surveyId, AbstractUserSurveyManager.Location location);
    String getTenantId();
    List<UserSurvey> getSurveys(String surveyId);
    SurveySettings resetSettings();

    SurveySettings saveSurveySettings(SurveySettings surveySettings);
}
