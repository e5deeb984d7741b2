// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.plan;

/**
 * A result's key, such as PROJ-PLAN-7.
 */
public class PlanResultKey {
    private final String key;

    public PlanResultKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanResultKey && key.equals(((PlanResultKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
