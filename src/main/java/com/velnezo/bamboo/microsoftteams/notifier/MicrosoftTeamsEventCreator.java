/*
 * Turns a Bamboo notification, together with its build or deployment result, into a JSON string
 * with a title, a text body and a list of sections. The result-based create takes its title from
 * whichever result is non-null. It can add an activity section with a status image, and for build
 * results it gathers author, channel, error and artifact facts into one details section. The
 * notification's HTML is parsed with Jsoup and flattened by textMessage into the text field. A
 * second create builds a short title-and-text JSON from a task context, and every label comes from
 * the I18nResolver given to the constructor.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.author.Author;
import com.atlassian.bamboo.build.artifact.ArtifactLink;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.builder.LifeCycleState;
import com.atlassian.bamboo.deployments.execution.DeploymentTaskContext;
import com.atlassian.bamboo.deployments.results.DeploymentResult;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Its only state besides the logger is the resolver, so one instance can build any number of
 * messages.
 */
public class MicrosoftTeamsEventCreator {

    private final static Logger log = Logger.getLogger(MicrosoftTeamsEventCreator.class);

    /**
     * Every msteams.* key used for titles, fact labels and status words is resolved through this.
     */
    private final I18nResolver i18nResolver;

    public MicrosoftTeamsEventCreator(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    /**
     * resultsSummary takes precedence: when it is non-null, the deployment result is used for
     * neither the title nor the image, and facts are built only for build results. When both
     * results are null, the title and the image path are empty strings. A JSONException inside the
     * try is logged, and the object built up to that point is still returned.
     */
    public String create(Notification notification, ResultsSummary resultsSummary, DeploymentResult deploymentResult, String channel, Boolean includeImage, String baseUrl, Boolean includeArtifacts, List<String> errors) {

        // HTML-capable notifications supply their HTML so that anchors reach textMessage; other
        // notifications supply plain IM content, which Jsoup parses the same way.
        String message = (notification instanceof Notification.HtmlImContentProvidingNotification) ? ((Notification.HtmlImContentProvidingNotification) notification).getHtmlImContent() : notification.getIMContent();
        String title = resultsSummary != null ? makeTitle(resultsSummary) : makeTitle(deploymentResult);

        JSONObject detailsSection = new JSONObject();
        JSONArray sections = new JSONArray();
        JSONObject object = new JSONObject();

        try
        {

            // When present, the activity section is always the first entry in sections, because it
            // is added before any details section.
            if (includeImage)
            {
                JSONObject activitySection = new JSONObject();
                // For example, a failed build picks the failed icon, while a build in any state
                // other than FAILED or SUCCESS gets the unknown icon; with neither result, the
                // image is an empty string.
                String imagePath = resultsSummary != null ? getActivityImage(resultsSummary) : deploymentResult != null ? getActivityImage(deploymentResult) : "";

                activitySection.put("activityTitle", i18nResolver.getText("msteams.build.status.update"));
                activitySection.put("activitySubtitle", i18nResolver.getText("msteams.bamboo.notification"));
                activitySection.put("activityText", "");
                activitySection.put("activityImage", imagePath);

                sections.put(activitySection);
            }

            if (resultsSummary != null)
            {
                // Facts are appended in a fixed order: authors, channel, errors, then artifacts.
                JSONArray facts = new JSONArray();

                String authors = getResponsibleAuthors(resultsSummary);
                if (StringUtils.isNotBlank(authors))
                {
                    facts.put(getAuthorsFact(authors));
                }

                if (StringUtils.isNotBlank(channel))
                {
                    putFromChannelFact(facts, channel);
                }

                // An empty or null error list adds no fact.
                if (errors != null && errors.size() > 0)
                {
                    facts.put(getErrorsFact(errors));
                }

                // Artifacts are listed only when the flag is set and the summary has at least one
                // artifact link.
                if (includeArtifacts && !resultsSummary.getArtifactLinks().isEmpty())
                {
                    facts.put(getArtifactsFact(resultsSummary.getArtifactLinks(), baseUrl));
                }

                // The details section is added only when at least one fact exists, so a build with
                // no authors, channel, errors or artifacts gets no empty section.
                if (facts.length() > 0)
                {
                    detailsSection.put("facts", facts);
                    sections.put(detailsSection);
                }
            }

            // These three keys are set last, so a JSONException thrown while building sections
            // leaves the returned object without a title, text or sections.
            object.put("title", title);
            object.put("text", textMessage(Jsoup.parse(message)));
            object.put("sections", sections);

        } catch (
                JSONException e)
        {
            log.error("JSON construction error :" + e.getMessage(), e);
        }

        log.info("====================== >" + object);

        return object.toString();
    }

    /**
     * Adds a name/value fact labelled by msteams.from; a null or empty channel adds nothing.
     */
    private void putFromChannelFact(JSONArray facts, String channel) throws JSONException
    {
        if (channel != null && channel.length() > 0) {
            JSONObject fact = new JSONObject();
            fact.put("name", i18nResolver.getText("msteams.from"));
            fact.put("value", channel);
            facts.put(fact);
        }
    }

    /**
     * Joins one link per artifact with comma-space into a single fact. Each target is baseUrl +
     * /browse/ + plan result key + /artifact/shared/ + label + /; for example, base B, key
     * PROJ-PLAN-5 and label logs give B/browse/PROJ-PLAN-5/artifact/shared/logs/.
     */
    private JSONObject getArtifactsFact(Collection<ArtifactLink> artifactLinks, String baseUrl) throws JSONException{
        String artifacts = artifactLinks.stream().map(artifactLink ->
                StringUtils.link(artifactLink.getLabel(),
                        baseUrl + "/browse/" +
                                artifactLink.getArtifact().getPlanResultKey() +
                                "/artifact/shared/" + artifactLink.getLabel() + "/")).collect(Collectors.joining(", "));

        JSONObject artifactsFact = new JSONObject();
        artifactsFact.put("name", i18nResolver.getText("msteams.artifacts"));
        artifactsFact.put("value", artifacts);

        return artifactsFact;
    }

    private JSONObject getAuthorsFact(String authors) throws JSONException{
        JSONObject authorsFact = new JSONObject();

        authorsFact.put("name", i18nResolver.getText("msteams.responsible.users"));
        authorsFact.put("value", authors);

        return authorsFact;
    }

    /**
     * Separates error lines with a blank line, so [a, b] becomes a, then an empty line, then b.
     */
    private JSONObject getErrorsFact(List<String> errors) throws JSONException{
        JSONObject errorsFact = new JSONObject();
        errorsFact.put("name", i18nResolver.getText("msteams.errors"));
        errorsFact.put("value", String.join("\n\n", errors));

        return errorsFact;
    }

    /**
     * Joins the full names of the summary's unique authors with comma-space. With no authors it
     * returns an empty string, which create treats as no authors fact.
     */
    private String getResponsibleAuthors(ResultsSummary resultsSummary){
        Set<Author> authors = resultsSummary.getUniqueAuthors();
        if (authors != null && !authors.isEmpty())
        {
            List<String> userNames = authors.stream().map(Author::getFullName).collect(Collectors.toList());
            return String.join(", ", userNames);
        }

        return "";
    }

    /**
     * Maps the deployment state to one of three fixed icon locations: FAILED, SUCCESS, or anything
     * else.
     */
    private String getActivityImage(DeploymentResult deploymentResult)
    {
        if (deploymentResult != null && deploymentResult.getDeploymentState() == BuildState.FAILED)
        {
            return "https://resources.vendor.example/bamboo-microsoft-teams-connector/icon-build-failed.png";
        }
        else if (deploymentResult.getDeploymentState() == BuildState.SUCCESS)
        {
            return "https://resources.vendor.example/bamboo-microsoft-teams-connector/icon-build-successful.png";
        }
        return "https://resources.vendor.example/bamboo-microsoft-teams-connector/icon-build-unknown.png";
    }

    /**
     * Same three-way choice as the deployment version, read from the build state.
     */
    private String getActivityImage(ResultsSummary resultSummary)
    {
        if (resultSummary != null && resultSummary.getBuildState() == BuildState.FAILED)
        {
            return "https://resources.vendor.example/bamboo-microsoft-teams-connector/icon-build-failed.png";
        }
        else if (resultSummary != null && resultSummary.getBuildState() == BuildState.SUCCESS)
        {
            return "https://resources.vendor.example/bamboo-microsoft-teams-connector/icon-build-successful.png";
        }
        return "https://resources.vendor.example/bamboo-microsoft-teams-connector/icon-build-unknown.png";
    }

    /**
     * For example, failed build number 42 gives the msteams.build text, then " #42 ", then the
     * failed status word.
     */
    private String makeTitle(final ResultsSummary resultsSummary) {
        return  i18nResolver.getText("msteams.build")+ String.format(" #%d %s", resultsSummary.getBuildNumber(), toBuildStateMessage(resultsSummary));
    }

    /**
     * A null result gives an empty title; otherwise the title is the msteams.deployment text, " to
     * ", the environment name and the status word.
     */
    private String makeTitle(final DeploymentResult deploymentResult) {
        if (deploymentResult == null) {
            return "";
        }

        return i18nResolver.getText("msteams.deployment") + String.format(" to %s %s",
                deploymentResult.getEnvironment().getName(),
                toDeploymentStateMessage(deploymentResult));
    }

    /**
     * Precedence is FAILED, then SUCCESS, then an active life-cycle state (which gives in
     * progress); any other case keeps the unknown word.
     */
    private String toDeploymentStateMessage(final DeploymentResult deploymentResult) {
        String result = i18nResolver.getText("msteams.status.unknown");

        BuildState buildState = deploymentResult.getDeploymentState();
        if (buildState == BuildState.FAILED) {
            result = i18nResolver.getText("msteams.status.failed");
        } else if (buildState == BuildState.SUCCESS) {
            result = i18nResolver.getText("msteams.status.successful");
        } else if (LifeCycleState.isActive(deploymentResult.getLifeCycleState())) {
            result = i18nResolver.getText("msteams.status.in.progress");
        }

        return result;
    }

    /**
     * Uses the same precedence as the deployment version, read from the build state and life-cycle
     * state of a build summary.
     */
    private String toBuildStateMessage(final ResultsSummary resultSummary) {
        String result = i18nResolver.getText("msteams.status.unknown");

        BuildState buildState = resultSummary.getBuildState();
        if (buildState == BuildState.FAILED) {
            result = i18nResolver.getText("msteams.status.failed");
        } else if (buildState == BuildState.SUCCESS) {
            result = i18nResolver.getText("msteams.status.successful");
        } else if (LifeCycleState.isActive(resultSummary.getLifeCycleState())) {
            result = i18nResolver.getText("msteams.status.in.progress");
        }

        return result;
    }


    /**
     * Building the text format of the message
     * @param doc                   org.jsoup.nodes.document
     * @return String               String representation of the text field for the message
     */
    private String textMessage(Document doc) {

        // Each anchor's text is wrapped as [text](href) in the parsed HTML, where the anchor
        // sits, before the body is flattened to text.
        Elements links = doc.getElementsByTag("a");

        for (Element link : links) {
            String linkHref = link.attr("href");
            String linkText = link.text();
            link.text(StringUtils.link(linkText, linkHref));
        }
        // Jsoup's body text joins the document's text with single spaces, so the rewritten link
        // text set above is now plain characters in this string.
        String resultMessage = doc.body().text().trim();

        // Newlines and non-breaking spaces, raw or as the "&nbsp;" entity, are removed. Each "+"
        // is escaped with a backslash.
        return resultMessage.replace("\n", "")
                .replace("\u00A0", "")
                .replace("&nbsp;", "")
                .replace("+", "\\+")
                .trim();
    }

    /**
     * Puts the message in as the title. The text is the build or deployment display name when the
     * context is one of those two kinds, and the message itself otherwise. Unlike the result-based
     * create, this one lets a JSONException reach the caller.
     */
    public String create(String message, CommonTaskContext taskContext) throws  JSONException{

        JSONObject object = new JSONObject();

        object.put("title", message);
        String text = message;
        if (taskContext instanceof TaskContext){
            text = ((TaskContext) taskContext).getBuildContext().getDisplayName();
        }
        else if (taskContext instanceof DeploymentTaskContext){
            text = ((DeploymentTaskContext)taskContext).getDeploymentContext().getDisplayName();
        }
        object.put("text", text);

        return object.toString();

    }
}
