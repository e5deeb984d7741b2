/*
 * Builds the JSON body of a Teams message for a chain event. createContent assembles a title from
 * the build number and event. It adds a text line naming the plan, linked to the plan's latest
 * result when there is one, followed by the trigger reason. It also adds one section of name/value
 * facts: the responsible authors, one fact per job in every stage, and the channel. All labels
 * come from the I18nResolver, result links are built from the Bamboo base URL, and the method
 * returns the object's toString.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.author.Author;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.ChainStageResult;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.utils.BambooUrl;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.MessageFormat;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicrosoftTeamsChainActionCreator {
    private static final Logger log = Logger.getLogger(AbstractChainAction.class);
    private final I18nResolver i18nResolver;
    private final BambooUrl bambooUrl;

    public MicrosoftTeamsChainActionCreator(I18nResolver i18nResolver, BambooUrl bambooUrl) {
        this.i18nResolver = i18nResolver;
        this.bambooUrl = bambooUrl;
    }

    public String createContent(BuildContext buildContext, ChainResultsSummary chainResultSummary, AbstractChainAction.Notification notification, String channel) {
        String title = makeTitle(chainResultSummary, notification);

        JSONObject detailsSection = new JSONObject();
        JSONArray sections = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            JSONArray facts = new JSONArray();
            {
                // Facts are appended in a fixed order: authors, then jobs stage by stage, then the
                // channel; blank authors or a blank channel add no fact.
                String authors = getResponsibleAuthors(chainResultSummary);
                if (StringUtils.isNotBlank(authors)) {
                    facts.put(getAuthorsFact(authors));
                }

                for (ChainStageResult result : chainResultSummary.getStageResults()) {
                    for (BuildResultsSummary jobResult : result.getBuildResults()) {
                        facts.put(jobResultFact(result.getName(), jobResult));
                    }
                }

                if (StringUtils.isNotBlank(channel)) {
                    putFromChannelFact(facts, channel);
                }

                // With no facts, the details section is left out and sections is sent as an empty
                // array.
                if (facts.length() > 0) {
                    detailsSection.put("facts", facts);
                    sections.put(detailsSection);
                }
            }

            // Without a last result key the plan name stays plain text; otherwise it links to the
            // base URL plus /browse/ plus that key.
            String text = chainResultSummary.getImmutablePlan().getLastResultKey() == null
                    ? buildContext.getDisplayName()
                    : StringUtils.link(buildContext.getDisplayName(),
                    bambooUrl.getBaseUrl(UrlMode.ABSOLUTE) + "/browse/"
                            + chainResultSummary.getImmutablePlan().getLastResultKey().getKey());
            object.put("title", title);
            object.put("text", text + " " + buildContext.getTriggerReason().getNameForSentence());
            object.put("sections", sections);
        }
        catch (JSONException e) {
            // A JSONException is only logged, so the caller receives whatever the object held
            // before the failure, possibly an empty object.
            log.error("JSON construction error :" + e.getMessage(), e);
        }
        log.info("====================== >" + object);
        return object.toString();
    }

    /**
     * Builds one fact named after the stage. Its value is the job's plan name, followed by the
     * test summary and duration when any tests ran, then a linked results label once the job has
     * finished.
     */
    public JSONObject jobResultFact(String stage, BuildResultsSummary result) throws JSONException {
        StringBuffer status = new StringBuffer(result.getPlanName());
        if (result.getTestResultsSummary().getTotalTestCaseCount() > 0) {
            // The total test duration is divided by 1000 and added as seconds to midnight, so
            // 125000 gives 00:02:05 and 120000 gives 00:02, because LocalTime drops zero seconds;
            // totals of a day or more wrap around.
            status.append(MessageFormat.format(" {0} in {1}", result.getTestSummary(),
                    LocalTime.MIN.plusSeconds(result.getTestResultsSummary().getTotalTestDuration() / 1000).toString()));
        }

        if (result.isFinished()) {
            status.append(String.format("(%s)",
                    StringUtils.link(i18nResolver.getText("msteams.status.results"),
                            bambooUrl.getBaseUrl(UrlMode.ABSOLUTE) + "/browse/" + result.getBuildResultKey())));
        }

        JSONObject fact = new JSONObject();
        fact.put("name", stage);
        fact.put("value", status.toString());
        return fact;
    }

    /**
     * For build number 42 and FINISHED, the title is the msteams.build text followed by " #42 "
     * and the finished status text.
     */
    private String makeTitle(ResultsSummary resultsSummary, AbstractChainAction.Notification notification) {
        return i18nResolver.getText("msteams.build")
                + String.format(" #%d %s", resultsSummary.getBuildNumber(), toBuildStateMessage(notification));
    }

    private String toBuildStateMessage(AbstractChainAction.Notification notification) {
        // The unknown status is the starting value and is kept when the event matches no case.
        String result = i18nResolver.getText("msteams.status.unknown");
        switch (notification) {
            case JOB:
                result = i18nResolver.getText("msteams.status.in.progress");
                break;
            case STARTED:
                result = i18nResolver.getText("msteams.status.started");
                break;
            case FINISHED:
                result = i18nResolver.getText("msteams.status.finished");
                break;
        }
        return result;
    }

    private String getResponsibleAuthors(ResultsSummary resultsSummary) {
        final Set<Author> authors = resultsSummary.getUniqueAuthors();
        // A null or empty author set yields "", which createContent treats as blank and skips;
        // otherwise full names are joined with ", ", giving for example "A, B".
        if ((authors != null) && !authors.isEmpty()) {
            final List<String> userNames = authors.stream().map(Author::getFullName).collect(Collectors.toList());
            return String.join(", ", userNames);
        }
        return "";
    }
    private JSONObject getAuthorsFact(String authors) throws JSONException {
        JSONObject authorsFact = new JSONObject();
        authorsFact.put("name", i18nResolver.getText("msteams.responsible.users"));
        authorsFact.put("value", authors);
        return authorsFact;
    }

    private void putFromChannelFact(JSONArray facts, String channel) throws JSONException {
        // Repeats the caller's emptiness check, so a null or empty channel adds nothing even when
        // this method is called directly.
        if (channel != null && channel.length() > 0) {
            JSONObject fact = new JSONObject();
            fact.put("name", i18nResolver.getText("msteams.from"));
            fact.put("value", channel);
            facts.put(fact);
        }
    }
}
