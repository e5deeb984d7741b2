// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.build.artifact;

/**
 * A shared artifact of a result, under its label.
 */
public class ArtifactLink {
    private final String label;
    private final Artifact artifact;

    public ArtifactLink(String label, Artifact artifact) {
        this.label = label;
        this.artifact = artifact;
    }

    public String getLabel() {
        return label;
    }

    public Artifact getArtifact() {
        return artifact;
    }
}
