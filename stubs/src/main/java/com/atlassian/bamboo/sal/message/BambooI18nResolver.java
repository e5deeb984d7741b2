// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.sal.message;

import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.sal.api.message.I18nResolver;

public class BambooI18nResolver implements I18nResolver {
    private final I18nBeanFactory i18nBeanFactory;

    public BambooI18nResolver(I18nBeanFactory i18nBeanFactory) {
        this.i18nBeanFactory = i18nBeanFactory;
    }

    @Override
    public String getText(String key) {
        return i18nBeanFactory.getText(key);
    }
}
