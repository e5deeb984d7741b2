// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.author.Author;
import com.atlassian.bamboo.build.artifact.ArtifactLink;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.builder.LifeCycleState;
import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The stored outcome of one build of a plan or job.
 */
public class ResultsSummary {
    private final PlanResultKey planResultKey;
    private final BuildState buildState;
    private final LifeCycleState lifeCycleState;
    private Set<Author> uniqueAuthors = new LinkedHashSet<>();
    private Collection<ArtifactLink> artifactLinks = new ArrayList<>();

    public ResultsSummary(PlanResultKey planResultKey, BuildState buildState, LifeCycleState lifeCycleState) {
        this.planResultKey = planResultKey;
        this.buildState = buildState;
        this.lifeCycleState = lifeCycleState;
    }

    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    /**
     * The number is the last part of the result key: PROJ-PLAN-7 is build 7.
     */
    public int getBuildNumber() {
        String key = planResultKey.getKey();
        return Integer.parseInt(key.substring(key.lastIndexOf('-') + 1));
    }

    public BuildState getBuildState() {
        return buildState;
    }

    public LifeCycleState getLifeCycleState() {
        return lifeCycleState;
    }

    public Set<Author> getUniqueAuthors() {
        return uniqueAuthors;
    }

    public void setUniqueAuthors(Set<Author> uniqueAuthors) {
        this.uniqueAuthors = uniqueAuthors;
    }

    public Collection<ArtifactLink> getArtifactLinks() {
        return artifactLinks;
    }

    public void setArtifactLinks(Collection<ArtifactLink> artifactLinks) {
        this.artifactLinks = artifactLinks;
    }
}
