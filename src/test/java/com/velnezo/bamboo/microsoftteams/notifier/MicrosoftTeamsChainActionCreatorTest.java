/*
 * Tests the card JSON from MicrosoftTeamsChainActionCreator directly, without the licence check in
 * between. card builds the creator from the shared host's i18n resolver and a Bamboo URL on
 * PluginHost.BASE_URL, renders one build context, chain summary, notification kind and channel,
 * and parses the result. The checks cover the title for each kind, the facts for authors, jobs and
 * channel, and linking the plan name only when a last result key exists.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.utils.BambooUrl;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The card of a chain-progress notification, made behind the licence check.
 */
class MicrosoftTeamsChainActionCreatorTest {
    /**
     * Its name and trigger reason are what the text assertions expect.
     */
    private static final BuildContext BUILD = new BuildContext(new PlanResultKey("PROJ-PLAN-7"), "Project - Plan #7", new TriggerReason("was manually triggered"));

    private static JSONObject card(ChainResultsSummary chain, AbstractChainAction.Notification notification) throws Exception {
        // A slash is appended to the base URL; the asserted links are BASE_URL plus /browse/ and a
        // result key.
        BambooUrl bambooUrl = new BambooUrl(new AdministrationConfigurationAccessor(PluginHost.BASE_URL + "/"));
        return new JSONObject(new MicrosoftTeamsChainActionCreator(PluginHost.get().i18nResolver, bambooUrl).createContent(BUILD, chain, notification, "#builds"));
    }

    @Test
    void titleFollowsTheEvent() throws Exception {
        // The title is Build #7 followed by a word for the event: started, in progress or
        // finished.
        assertEquals("Build #7 started", card(PluginHost.failedChain(), AbstractChainAction.Notification.STARTED).getString("title"));
        assertEquals("Build #7 in progress", card(PluginHost.failedChain(), AbstractChainAction.Notification.JOB).getString("title"));
        assertEquals("Build #7 finished", card(PluginHost.failedChain(), AbstractChainAction.Notification.FINISHED).getString("title"));
    }

    @Test
    void eachJobHasAFactWithItsTestsDurationAndResultsLink() throws Exception {
        // Facts of the first section, by index: 0 authors, 1 the first job under the stage's name,
        // 2 the second job, 3 the channel.
        JSONArray facts = card(PluginHost.failedChain(), AbstractChainAction.Notification.JOB).getJSONArray("sections").getJSONObject(0).getJSONArray("facts");
        assertEquals("Alice Smith, Bob Jones", facts.getJSONObject(0).getString("value"));
        assertEquals("Default Stage", facts.getJSONObject(1).getString("name"));
        // A job with test totals shows its passed count and duration before the results link; the
        // failed job shows only its name and the link.
        assertEquals("Compile 12 passed in 01:02:03([Results](" + PluginHost.BASE_URL + "/browse/PROJ-PLAN-JOB1-7))", facts.getJSONObject(1).getString("value"));
        assertEquals("Test([Results](" + PluginHost.BASE_URL + "/browse/PROJ-PLAN-JOB2-7))", facts.getJSONObject(2).getString("value"));
        assertEquals("#builds", facts.getJSONObject(3).getString("value"));
    }

    @Test
    void planNameLinksToTheLastResultOnlyWhenThereIsOne() throws Exception {
        ChainResultsSummary chain = PluginHost.failedChain();
        assertEquals("[Project - Plan #7](" + PluginHost.BASE_URL + "/browse/PROJ-PLAN-7) was manually triggered",
                card(chain, AbstractChainAction.Notification.STARTED).getString("text"));
        // With no last result key the Markdown link is dropped, leaving the plain name before the
        // trigger reason.
        chain.getImmutablePlan().setLastResultKey(null);
        assertEquals("Project - Plan #7 was manually triggered", card(chain, AbstractChainAction.Notification.STARTED).getString("text"));
    }
}
