// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.deployments.environments;

public class Environment {
    private final String name;

    public Environment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
