// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.notification;

/**
 * One notification rule of a plan: when the condition holds, the recipient of that type is told.
 */
public class NotificationRule {
    private final String conditionKey;
    private final String recipientType;
    private final String recipient;

    public NotificationRule(String conditionKey, String recipientType, String recipient) {
        this.conditionKey = conditionKey;
        this.recipientType = recipientType;
        this.recipient = recipient;
    }

    public String getConditionKey() {
        return conditionKey;
    }

    public String getRecipientType() {
        return recipientType;
    }

    /**
     * The recipient's stored configuration string.
     */
    public String getRecipient() {
        return recipient;
    }
}
