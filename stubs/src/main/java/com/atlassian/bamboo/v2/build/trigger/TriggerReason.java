// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.v2.build.trigger;

/**
 * Why a build ran, worded to follow the plan's name, such as "was manually triggered".
 */
public class TriggerReason {
    private final String nameForSentence;

    public TriggerReason(String nameForSentence) {
        this.nameForSentence = nameForSentence;
    }

    public String getNameForSentence() {
        return nameForSentence;
    }
}
