// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * A task's saved settings.
 */
public class ConfigurationMap extends HashMap<String, String> {
    public ConfigurationMap(Map<String, String> config) {
        super(config);
    }
}
