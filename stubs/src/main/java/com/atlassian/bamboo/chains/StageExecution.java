// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.chains;

public class StageExecution {
    private final ChainExecution chainExecution;

    public StageExecution(ChainExecution chainExecution) {
        this.chainExecution = chainExecution;
    }

    public ChainExecution getChainExecution() {
        return chainExecution;
    }
}
