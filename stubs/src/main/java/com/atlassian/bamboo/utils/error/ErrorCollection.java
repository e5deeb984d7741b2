// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.utils.error;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form's validation errors by field; the form is saved only when there is none.
 */
public class ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
