// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.utils.i18n;

import java.util.ResourceBundle;

/**
 * The host's texts: the plug-in's i18n bundle, named as in its descriptor.
 */
public class I18nBeanFactory {
    private final ResourceBundle bundle;

    public I18nBeanFactory(String bundleName) {
        this.bundle = ResourceBundle.getBundle(bundleName);
    }

    /**
     * A key with no text gives the key itself.
     */
    public String getText(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
