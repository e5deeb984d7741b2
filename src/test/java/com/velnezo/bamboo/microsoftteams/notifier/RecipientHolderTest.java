/*
 * Checks RecipientHolder, which turns the recipient's settings into one pipe-separated string and
 * back, and checks the recipient's populate(), which reads form parameters. The fields run: URL,
 * channel, includeImage, enabled, buildStarted, buildInProgress, buildFinished, includeArtifacts,
 * then a trailing empty field. A true flag is stored as an empty field and a false one as "f".
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnezo.bamboo.microsoftteams.notifier.MicrosoftTeamsNotificationRecipient.RecipientHolder;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The recipient's stored string and its form parameters.
 */
class RecipientHolderTest {
    @Test
    void blankStringGivesTheDefaults() {
        // A blank string leaves the URL and channel null and every flag true.
        RecipientHolder holder = new RecipientHolder(" ");
        assertNull(holder.getWebhookUrl());
        assertNull(holder.getChannel());
        assertTrue(holder.isIncludeImage() && holder.isEnabled() && holder.isBuildStarted() && holder.isBuildInProgress()
                && holder.isBuildFinished() && holder.isIncludeArtifacts());
    }

    @Test
    void storedStringRoundTrips() {
        RecipientHolder holder = new RecipientHolder();
        holder.setWebhookUrl("https://teams.example/hook");
        holder.setChannel("#builds");
        holder.setEnabled(false);
        holder.setBuildFinished(false);
        // Only enabled and buildFinished are false, so "f" appears at the fourth and seventh
        // fields; the true flags stay empty.
        assertEquals("https://teams.example/hook|#builds||f|||f||", holder.toConfigString());
        assertEquals(holder.toString(), new RecipientHolder(holder.toConfigString()).toString());
    }

    @Test
    void eachFlagIsReadFromItsOwnPlace() {
        // "true", "t" and an empty field read as true; "f" and "x" read as false.
        RecipientHolder holder = new RecipientHolder("W|C|true|t|f|x||f");
        assertTrue(holder.isIncludeImage());
        assertTrue(holder.isEnabled());
        assertFalse(holder.isBuildStarted());
        assertFalse(holder.isBuildInProgress());
        assertTrue(holder.isBuildFinished());
        assertFalse(holder.isIncludeArtifacts());
    }

    @Test
    void stringCutShortKeepsTheDefaultsForWhatIsMissing() {
        // Fields missing from a short string keep their defaults instead of failing.
        RecipientHolder holder = new RecipientHolder("W");
        assertEquals("W", holder.getWebhookUrl());
        assertNull(holder.getChannel());
        assertTrue(holder.isIncludeImage() && holder.isIncludeArtifacts());
    }

    @Test
    void populateTakesTheLastValueAndOnlyTrueOrTSetsAFlag() throws Exception {
        Map<String, String[]> params = new HashMap<>();
        // When a name has several values, the last one wins: "last" for the URL and "t" for
        // includeImage. "yes" and "on" do not set a flag.
        params.put(Constants.WEBHOOK_URL, new String[]{"first", "last"});
        params.put(Constants.CHANNEL, new String[]{"#builds"});
        params.put(Constants.INCLUDE_IMAGE, new String[]{"true", "t"});
        params.put(Constants.ENABLED, new String[]{"t", "yes"});
        params.put(Constants.BUILD_STARTED, new String[]{"true"});
        params.put(Constants.BUILD_IN_PROGRESS, new String[]{"on"});
        params.put(Constants.INCLUDE_ARTIFACTS, new String[]{"t"});
        // Obtained from the host so it is built with the plug-in's Spring wiring and its module
        // descriptor.
        MicrosoftTeamsNotificationRecipient recipient = (MicrosoftTeamsNotificationRecipient) PluginHost.get().recipient();
        recipient.populate(params);
        // Trace: URL "last", image "t" stored empty, enabled "yes" becomes "f", started "true"
        // stored empty, in progress "on" becomes "f", artifacts "t" stored empty. BUILD_FINISHED
        // has no parameter and becomes "f", unlike a short stored string, where a missing flag
        // stays true.
        assertEquals("last|#builds||f||f|f||", recipient.getRecipientConfig());
    }
}
