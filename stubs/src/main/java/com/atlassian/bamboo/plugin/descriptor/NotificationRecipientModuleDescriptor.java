// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.plugin.descriptor;

/**
 * The recipient's module in the plug-in descriptor, with its form templates.
 */
public class NotificationRecipientModuleDescriptor {
    private final String editTemplate;
    private final String viewTemplate;

    public NotificationRecipientModuleDescriptor(String editTemplate, String viewTemplate) {
        this.editTemplate = editTemplate;
        this.viewTemplate = viewTemplate;
    }

    public String getEditTemplate() {
        return editTemplate;
    }

    public String getViewTemplate() {
        return viewTemplate;
    }
}
