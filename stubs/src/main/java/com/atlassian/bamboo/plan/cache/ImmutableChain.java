// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.plan.cache;

public class ImmutableChain extends ImmutablePlan {
}
