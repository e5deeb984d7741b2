// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a task's settings form. It stores nothing and finds nothing wrong; a plug-in adds its
 * own fields.
 */
public abstract class AbstractTaskConfigurator {
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        return new HashMap<>();
    }

    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
    }

    public void populateContextForCreate(Map<String, Object> context) {
    }

    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
    }

    public void populateContextForView(Map<String, Object> context, TaskDefinition taskDefinition) {
    }
}
