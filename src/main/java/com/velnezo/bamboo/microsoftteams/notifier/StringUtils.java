package com.velnezo.bamboo.microsoftteams.notifier;

/**
 * commons-lang's string checks, plus the Markdown link that the Teams cards use.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
    /**
     * Gives [text](url).
     */
    public static String link(String text, String url) {
        return "[" + text + "](" + url + ")";
    }
}
