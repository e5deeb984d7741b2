// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * The host's licence service. No licence has been installed for any plug-in here, so it answers
 * none, always.
 */
public class PluginLicenseManager {
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
