// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.collections;

import java.util.Map;

/**
 * The parameters of a submitted settings form.
 */
public class ActionParametersMap {
    private final Map<String, String> parameters;

    public ActionParametersMap(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getString(String name) {
        return parameters.get(name);
    }
}
