// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.chains.plugins;

import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.plan.cache.ImmutableChain;

/**
 * Called by the host before a chain starts.
 */
public interface PreChainAction {
    void execute(ImmutableChain chain, ChainExecution chainExecution) throws InterruptedException, Exception;
}
