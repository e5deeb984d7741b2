// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.BuildContext;

/**
 * A task's context within a build.
 */
public class TaskContext extends CommonTaskContext {
    private final BuildContext buildContext;

    public TaskContext(ConfigurationMap configurationMap, BuildContext buildContext) {
        super(configurationMap);
        this.buildContext = buildContext;
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }
}
