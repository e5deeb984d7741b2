// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.notification;

/**
 * An event the host tells recipients about.
 */
public interface Notification {
    String getIMContent();

    interface HtmlImContentProvidingNotification extends Notification {
        String getHtmlImContent();
    }
}
