// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.build.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A task's build log: the host keeps its lines and shows them with the result.
 */
public class BuildLogger {
    private final List<String> buildLog = new ArrayList<>();
    private final List<String> errorLog = new ArrayList<>();

    public void addBuildLogEntry(String line) {
        buildLog.add(line);
    }

    public void addErrorLogEntry(String line) {
        errorLog.add(line);
    }

    public List<String> getBuildLog() {
        return buildLog;
    }

    public List<String> getErrorLog() {
        return errorLog;
    }
}
