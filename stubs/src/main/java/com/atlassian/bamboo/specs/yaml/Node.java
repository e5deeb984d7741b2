// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.specs.yaml;

/**
 * A node of a Specs YAML document.
 */
public interface Node {
}
