// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.v2.build.BuildIdentifier;

public class ChainExecution {
    private final BuildIdentifier buildIdentifier;

    public ChainExecution(BuildIdentifier buildIdentifier) {
        this.buildIdentifier = buildIdentifier;
    }

    public BuildIdentifier getBuildIdentifier() {
        return buildIdentifier;
    }
}
