// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.utils;

import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.sal.api.UrlMode;

/**
 * The server's base URL, read from its settings each time.
 */
public class BambooUrl {
    private final AdministrationConfigurationAccessor administrationConfigurationAccessor;

    public BambooUrl(AdministrationConfigurationAccessor administrationConfigurationAccessor) {
        this.administrationConfigurationAccessor = administrationConfigurationAccessor;
    }

    /**
     * Without a trailing slash, so that paths can be appended.
     */
    public String getBaseUrl(UrlMode urlMode) {
        String baseUrl = administrationConfigurationAccessor.getBaseUrl();
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }
}
