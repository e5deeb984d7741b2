// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.configuration;

/**
 * The server's global settings; here only its base URL.
 */
public class AdministrationConfigurationAccessor {
    private final String baseUrl;

    public AdministrationConfigurationAccessor(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
