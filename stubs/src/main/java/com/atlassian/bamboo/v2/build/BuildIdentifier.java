// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.PlanResultKey;

public interface BuildIdentifier {
    PlanResultKey getPlanResultKey();
}
