// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.util;

public class Narrow {
    /**
     * The object as the given type, or null when it is not one.
     */
    public static <T> T downTo(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
