// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.upm.api.util;

/**
 * A value that may be absent.
 */
public class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("Option is empty");
        }
        return value;
    }
}
