// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.task;

import java.util.Map;

/**
 * A task as saved in a plan, with its settings.
 */
public class TaskDefinition {
    private final Map<String, String> configuration;

    public TaskDefinition(Map<String, String> configuration) {
        this.configuration = configuration;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
