// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;

/**
 * What the host hands a task when it runs it: the task's settings and the log to write to.
 */
public class CommonTaskContext {
    private final ConfigurationMap configurationMap;
    private final BuildLogger buildLogger = new BuildLogger();

    public CommonTaskContext(ConfigurationMap configurationMap) {
        this.configurationMap = configurationMap;
    }

    public ConfigurationMap getConfigurationMap() {
        return configurationMap;
    }

    public BuildLogger getBuildLogger() {
        return buildLogger;
    }
}
