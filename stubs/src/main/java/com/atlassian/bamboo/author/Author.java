// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.author;

public class Author {
    private final String fullName;

    public Author(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }
}
