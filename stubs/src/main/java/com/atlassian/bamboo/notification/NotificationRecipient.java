// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.notification;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.cache.ImmutablePlan;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.util.List;
import java.util.Map;

/**
 * Who a notification rule tells, with its settings form and stored configuration string.
 */
public interface NotificationRecipient {
    void populate(Map<String, String[]> params);

    void init(String configurationData);

    String getRecipientConfig();

    String getEditHtml();

    String getViewHtml();

    List<NotificationTransport> getTransports();

    interface RequiresPlan {
        void setPlan(Plan plan);

        void setPlan(ImmutablePlan plan);
    }

    interface RequiresResultSummary {
        void setResultsSummary(ResultsSummary resultsSummary);
    }
}
