// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.notification.recipients;

import com.atlassian.bamboo.notification.NotificationRecipient;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;

/**
 * Base of a plug-in's recipient; the host hands it the module descriptor it was created for.
 */
public abstract class AbstractNotificationRecipient implements NotificationRecipient {
    private NotificationRecipientModuleDescriptor moduleDescriptor;

    public void setModuleDescriptor(NotificationRecipientModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    public NotificationRecipientModuleDescriptor getModuleDescriptor() {
        return moduleDescriptor;
    }
}
