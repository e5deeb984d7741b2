// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.sal.api.message;

public interface I18nResolver {
    String getText(String key);
}
