// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.build.artifact;

import com.atlassian.bamboo.plan.PlanResultKey;

public class Artifact {
    private final PlanResultKey planResultKey;

    public Artifact(PlanResultKey planResultKey) {
        this.planResultKey = planResultKey;
    }

    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }
}
