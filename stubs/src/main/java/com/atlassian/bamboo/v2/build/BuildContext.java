// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;

/**
 * The build being run.
 */
public class BuildContext implements BuildIdentifier {
    private final PlanResultKey planResultKey;
    private final String displayName;
    private final TriggerReason triggerReason;

    public BuildContext(PlanResultKey planResultKey, String displayName, TriggerReason triggerReason) {
        this.planResultKey = planResultKey;
        this.displayName = displayName;
        this.triggerReason = triggerReason;
    }

    @Override
    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TriggerReason getTriggerReason() {
        return triggerReason;
    }
}
