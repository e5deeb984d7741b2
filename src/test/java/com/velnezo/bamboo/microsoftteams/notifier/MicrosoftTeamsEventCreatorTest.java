/*
 * Checks the JSON card that MicrosoftTeamsEventCreator builds from a notification together with
 * either a build summary or a deployment result. Every check goes through card(), which builds the
 * creator with the shared PluginHost's i18n resolver and fixes the channel, base URL and two error
 * strings. card() then parses the returned string so the assertions can read the card's title,
 * text and sections. The checks cover the title wording for each state, the order of the facts,
 * the activity icon and how HTML content becomes Markdown text.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.builder.LifeCycleState;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The card of a build or deployment notification, made behind the licence check.
 */
class MicrosoftTeamsEventCreatorTest {
    /**
     * Prefix of every expected activityImage value; each check appends the icon file that the
     * state selects.
     */
    private static final String ICONS = "https://resources.vendor.example/bamboo-microsoft-teams-connector/";
    /**
     * Written as a lambda, so it cannot also implement HtmlImContentProvidingNotification, unlike
     * the notification in htmlContentBecomesMarkdownText.
     */
    private static final Notification PLAIN = () -> "Plan #7 failed";

    /**
     * Callers pass either a summary or a deployment and leave the other null. The first call to
     * PluginHost.get() starts the whole Felix and Spring host, so the first check to run pays that
     * cost.
     */
    private static JSONObject card(Notification notification, ResultsSummary summary, DeploymentResult deployment, boolean includeImage, boolean includeArtifacts) throws Exception {
        return new JSONObject(new MicrosoftTeamsEventCreator(PluginHost.get().i18nResolver).create(notification, summary, deployment,
                "#builds", includeImage, PluginHost.BASE_URL, includeArtifacts, Arrays.asList("error one", "error two")));
    }

    /**
     * With the key PROJ-PLAN-42, the expected titles all read "Build #42", the number at the end
     * of the key.
     */
    private static String buildTitle(BuildState state, LifeCycleState lifeCycle) throws Exception {
        return card(PLAIN, new ResultsSummary(new PlanResultKey("PROJ-PLAN-42"), state, lifeCycle), null, false, false).getString("title");
    }

    @Test
    void buildTitlePutsTheStateBeforeTheLifeCycle() throws Exception {
        // FAILED and SUCCESS decide the wording even while the life cycle is IN_PROGRESS. Only
        // under UNKNOWN does the life cycle matter: QUEUED reads as "in progress", FINISHED as
        // "status unknown".
        assertEquals("Build #42 failed", buildTitle(BuildState.FAILED, LifeCycleState.IN_PROGRESS));
        assertEquals("Build #42 was successful", buildTitle(BuildState.SUCCESS, LifeCycleState.IN_PROGRESS));
        assertEquals("Build #42 in progress", buildTitle(BuildState.UNKNOWN, LifeCycleState.QUEUED));
        assertEquals("Build #42 status unknown", buildTitle(BuildState.UNKNOWN, LifeCycleState.FINISHED));
    }

    @Test
    void deploymentCardHasItsTitleAndNoFacts() throws Exception {
        // includeArtifacts is true here, yet the deployment card still has no sections, because
        // includeImage is false and deployments get no fact section.
        JSONObject card = card(PLAIN, null, new DeploymentResult(new Environment("Production"), BuildState.UNKNOWN, LifeCycleState.IN_PROGRESS), false, true);
        assertEquals("Deployment to Production in progress", card.getString("title"));
        assertEquals(0, card.getJSONArray("sections").length());
    }

    @Test
    void buildCardListsAuthorsChannelErrorsAndArtifacts() throws Exception {
        // Facts come in a fixed order: index 0 is responsible users, 1 is the channel, 2 is the
        // errors and 3 is the artifact link. Errors are joined by a blank line, and authors by ",
        // " in their set order.
        JSONArray facts = card(PLAIN, PluginHost.failedChain(), null, false, true).getJSONArray("sections").getJSONObject(0).getJSONArray("facts");
        assertEquals("Responsible users", facts.getJSONObject(0).getString("name"));
        assertEquals("Alice Smith, Bob Jones", facts.getJSONObject(0).getString("value"));
        assertEquals("#builds", facts.getJSONObject(1).getString("value"));
        assertEquals("error one\n\nerror two", facts.getJSONObject(2).getString("value"));
        // The artifact fact is a Markdown link: the label points to BASE_URL/browse/<plan result
        // key>/artifact/shared/<label>/.
        assertEquals("[jar](" + PluginHost.BASE_URL + "/browse/PROJ-PLAN-7/artifact/shared/jar/)", facts.getJSONObject(3).getString("value"));
        // Without includeArtifacts the artifact fact is dropped, leaving three.
        assertEquals(3, card(PLAIN, PluginHost.failedChain(), null, false, false).getJSONArray("sections").getJSONObject(0).getJSONArray("facts").length());
    }

    @Test
    void imageSectionShowsTheIconOfTheState() throws Exception {
        // With includeImage, the first section carries activityTitle and activityImage.
        JSONObject activity = card(PLAIN, PluginHost.failedChain(), null, true, false).getJSONArray("sections").getJSONObject(0);
        assertEquals("Build status update", activity.getString("activityTitle"));
        assertEquals(ICONS + "icon-build-failed.png", activity.getString("activityImage"));
        DeploymentResult deployed = new DeploymentResult(new Environment("Production"), BuildState.SUCCESS, LifeCycleState.FINISHED);
        // A successful deployment uses the same successful icon as a build.
        assertEquals(ICONS + "icon-build-successful.png", card(PLAIN, null, deployed, true, false).getJSONArray("sections").getJSONObject(0).getString("activityImage"));
        ResultsSummary running = new ResultsSummary(new PlanResultKey("PROJ-PLAN-8"), BuildState.UNKNOWN, LifeCycleState.IN_PROGRESS);
        assertEquals(ICONS + "icon-build-unknown.png", card(PLAIN, running, null, true, false).getJSONArray("sections").getJSONObject(0).getString("activityImage"));
        // Without includeImage, the section has no activityImage key at all.
        assertFalse(card(PLAIN, running, null, false, false).getJSONArray("sections").getJSONObject(0).has("activityImage"));
    }

    @Test
    void htmlContentBecomesMarkdownText() throws Exception {
        // Both content methods are implemented; the expected text comes from the HTML, not from
        // "plain".
        Notification html = new Notification.HtmlImContentProvidingNotification() {
            @Override
            public String getHtmlImContent() {
                return "<a href=\"http://localhost:8085/browse/PROJ-PLAN-7\">Plan #7</a> failed&amp;nbsp;:\u00A0C++ tests";
            }

            @Override
            public String getIMContent() {
                return "plain";
            }
        };
        // The anchor becomes [Plan #7](url). The double-escaped non-breaking-space entity leaves
        // nothing, the U+00A0 character becomes an ordinary space, and each '+' gains a backslash
        // so Markdown shows it literally.
        assertEquals("[Plan #7](http://localhost:8085/browse/PROJ-PLAN-7) failed: C\\+\\+ tests", card(html, PluginHost.failedChain(), null, false, false).getString("text"));
    }
}
