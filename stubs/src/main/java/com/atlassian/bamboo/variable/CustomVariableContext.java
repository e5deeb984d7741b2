// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.variable;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The build's variables, substituted where a string names them as ${bamboo.NAME}.
 */
public class CustomVariableContext {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{bamboo\\.([^}]+)}");
    private final Map<String, String> variables;

    public CustomVariableContext(Map<String, String> variables) {
        this.variables = variables;
    }

    /**
     * An unknown variable stays as it is written.
     */
    public String substituteString(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String replacement = variables.getOrDefault(matcher.group(1), matcher.group());
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
