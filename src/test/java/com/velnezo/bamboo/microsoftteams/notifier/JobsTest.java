/*
 * Tests each plug-in module through PluginHost, which supplies modules, templates, the Spring
 * context, the renderer, the results summary manager and a local webhook. Tasks run against that
 * webhook and are checked through the cards it received or through the build logger's error log.
 * Forms are checked through rendered templates and validation error keys. With the host's licence
 * manager refusing the licence, the tests assert that the recipient and the chain actions send no
 * card, while both tasks still post one.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.StageExecution;
import com.atlassian.bamboo.chains.plugins.PreChainAction;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.deployments.execution.DeploymentTaskContext;
import com.atlassian.bamboo.deployments.execution.DeploymentTaskType;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.notification.NotificationRecipientExporter;
import com.atlassian.bamboo.notification.NotificationRule;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.specs.api.model.notification.NotificationRecipientProperties;
import com.atlassian.bamboo.specs.api.util.EntityPropertiesBuilders;
import com.atlassian.bamboo.specs.api.validators.common.ValidationContext;
import com.atlassian.bamboo.specs.model.notification.WebhookRecipientProperties;
import com.atlassian.bamboo.specs.yaml.MapNode;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Each job once, from its start, through the plug-in joined to the host stand-in.
 */
class JobsTest {
    /**
     * Shared by the build task and chain tests; its name is what the build task's card text must
     * equal.
     */
    private static final BuildContext BUILD = new BuildContext(new PlanResultKey("PROJ-PLAN-7"), "Project - Plan #7", new TriggerReason("was manually triggered"));
    private PluginHost host;

    @BeforeEach
    void clearCards() throws Exception {
        // The host is looked up again before every test, and its webhook's card list is emptied,
        // so get(0) and isEmpty checks see only what the current test posted.
        host = PluginHost.get();
        host.webhook.getCards().clear();
    }

    /**
     * A task configuration holding the given webhook URL and a fixed message, the shape the tasks
     * read when they execute.
     */
    private ConfigurationMap taskConfig(String webhookUrl) {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.WEBHOOK_URL, webhookUrl);
        config.put(Constants.MESSAGE, "Build is done");
        return new ConfigurationMap(config);
    }

    @Test
    void buildTaskPostsTheMessageWithTheBuildName() throws Exception {
        // null as the third argument yields the module's own object; other tests pass
        // configuration or exporter to get the class named on that nested element.
        TaskType task = host.module("taskType", "microsoftTeamsBuildTask", null);
        // The task succeeds even though the licence is refused; the card's title is the configured
        // message and its text is the build context's name.
        assertEquals(TaskState.SUCCESS, task.execute(new TaskContext(taskConfig(host.webhook.getUrl()), BUILD)).getTaskState());
        JSONObject card = host.webhook.getCards().get(0);
        assertEquals("Build is done", card.getString("title"));
        assertEquals("Project - Plan #7", card.getString("text"));
    }

    @Test
    void deploymentTaskPostsTheMessageWithTheDeploymentName() throws Exception {
        DeploymentTaskType task = host.module("taskType", "microsoftTeamsDeployTask", null);
        task.execute(new DeploymentTaskContext(taskConfig(host.webhook.getUrl()), new DeploymentContext("Release 1.0 to Production")));
        assertEquals("Release 1.0 to Production", host.webhook.getCards().get(0).getString("text"));
    }

    @Test
    void aWebhookErrorFailsTheTaskWithAnErrorLogEntry() throws Exception {
        TaskType task = host.module("taskType", "microsoftTeamsBuildTask", null);
        // Replacing /webhook with /refused sends the post to a path the local webhook does not
        // accept, so the call fails.
        TaskContext context = new TaskContext(taskConfig(host.webhook.getUrl().replace("/webhook", "/refused")), BUILD);
        assertEquals(TaskState.FAILED, task.execute(context).getTaskState());
        // The failure is reported through the task state and the first error log entry rather than
        // by an exception.
        assertTrue(context.getBuildLogger().getErrorLog().get(0).startsWith("Failed to execute task Microsoft Teams notification"));
    }

    @Test
    void taskFormRendersItsContextsAndSavesBothFields() throws Exception {
        // Both task modules share these checks, so each configurator goes through create, save,
        // edit and view.
        for (String module : new String[]{"microsoftTeamsBuildTask", "microsoftTeamsDeployTask"}) {
            AbstractTaskConfigurator configurator = host.module("taskType", module, "configuration");
            Map<String, Object> create = new HashMap<>();
            configurator.populateContextForCreate(create);
            // The create context renders the licence warning, since the host refuses the licence.
            assertTrue(host.renderer.render(host.template("taskType", module, "edit"), create).contains("has no valid licence"));

            Map<String, String> form = new HashMap<>();
            form.put(Constants.WEBHOOK_URL, "https://teams.example/hook?a=1&b=2");
            form.put(Constants.MESSAGE, "Deployed");
            // The extra field must be dropped; generateTaskConfigMap keeps only the two task keys,
            // so the saved map has size 2.
            form.put("other", "x");
            Map<String, String> saved = configurator.generateTaskConfigMap(new ActionParametersMap(form), null);
            assertEquals(2, saved.size());

            Map<String, Object> edit = new HashMap<>();
            configurator.populateContextForEdit(edit, new TaskDefinition(saved));
            // The saved URL comes back in the edit form HTML-escaped, & becoming &amp;, which
            // shows both that it round-trips through the saved map and that the template escapes
            // it.
            assertTrue(host.renderer.render(host.template("taskType", module, "edit"), edit).contains("value=\"https://teams.example/hook?a=1&amp;b=2\""));
            Map<String, Object> view = new HashMap<>();
            configurator.populateContextForView(view, new TaskDefinition(saved));
            assertTrue(host.renderer.render(host.template("taskType", module, "view"), view).contains("Deployed"));
        }
    }

    @Test
    void taskFormReportsTheLicenceAndEveryBlankFieldAtOnce() throws Exception {
        AbstractTaskConfigurator configurator = host.module("taskType", "microsoftTeamsBuildTask", "configuration");
        Map<String, String> form = new HashMap<>();
        // A whitespace-only message counts as blank and the URL is missing, so a single validate
        // call yields three keys: licence, webhook URL, message, in the order the key set prints
        // them.
        form.put(Constants.MESSAGE, "  ");
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(new ActionParametersMap(form), errors);
        assertEquals("[msteams.licenseerror, mswebhookUrl, msMessage]", errors.getErrors().keySet().toString());
    }

    @Test
    void recipientFormStoresItsSettingsAndShowsThem() throws Exception {
        AbstractNotificationRecipient editor = host.recipient();
        // A fresh editor renders the started checkbox already ticked.
        assertTrue(editor.getEditHtml().contains("name=\"msBuildStarted\" value=\"true\" checked"));
        Map<String, String[]> params = new HashMap<>();
        params.put(Constants.WEBHOOK_URL, new String[]{"https://teams.example/hook"});
        params.put(Constants.CHANNEL, new String[]{"#builds"});
        params.put(Constants.ENABLED, new String[]{"true"});
        editor.populate(params);
        // Asserted exactly, so this pins the stored format: fields in a fixed order separated by
        // pipes, with empty fields kept and a trailing separator.
        assertEquals("https://teams.example/hook|#builds|f||f|f|f|f|", editor.getRecipientConfig());

        // A second recipient initialised from that string must show the same channel, like a
        // recipient read back from a saved rule.
        AbstractNotificationRecipient recipient = host.recipient();
        recipient.init(editor.getRecipientConfig());
        assertTrue(recipient.getEditHtml().contains("value=\"#builds\""));
        String view = recipient.getViewHtml();
        // The whole view is passed as the failure message, so a failing run shows what was
        // rendered.
        assertTrue(view.contains("Microsoft Teams #builds") && view.contains("Enabled: yes, image: no"), view);
        assertTrue(view.contains("has no valid licence"));
    }

    @Test
    void buildNotificationStopsAtTheLicence() throws Exception {
        AbstractNotificationRecipient recipient = host.recipient();
        // A string with only the URL and channel is enough for init; the channel is the unresolved
        // variable reference.
        recipient.init(host.webhook.getUrl() + "|${bamboo.channel}|");
        ((MicrosoftTeamsNotificationRecipient) recipient).setResultsSummary(PluginHost.failedChain());
        // The lambda supplies the one abstract method of Notification, the plain IM text.
        Notification notification = () -> "Project > Plan > #7 failed";
        for (NotificationTransport transport : recipient.getTransports()) {
            transport.sendNotification(notification);
        }
        // There is exactly one transport, yet no card reaches the webhook because the licence is
        // refused.
        assertEquals(1, recipient.getTransports().size());
        assertTrue(host.webhook.getCards().isEmpty());
    }

    @Test
    void chainActionsStopAtTheLicence() throws Exception {
        ChainResultsSummary chain = PluginHost.failedChain();
        // The rule points at the webhook and the summary is saved, so the actions have everything
        // except a licence; an empty card list shows the licence check stopped them.
        chain.getImmutablePlan().getNotificationSet().getNotificationRules().add(
                new NotificationRule(BuildProgressNotificationType.KEY, AbstractChainAction.RECIPIENT_TYPE, host.webhook.getUrl() + "|"));
        host.resultsSummaryManager.saveResultsSummary(chain);
        ChainExecution execution = new ChainExecution(BUILD);
        PreChainAction started = host.module("preChainAction", "microsoftTeamsPreBuildAction", null);
        started.execute(null, execution);
        com.atlassian.bamboo.chains.plugins.PostJobAction job = host.module("postJobAction", "microsoftTeamsPostJobAction", null);
        // The post-job action receives the chain's first failed job result.
        job.execute(new StageExecution(execution), new ImmutableJob(), chain.getFailedJobResults().get(0));
        assertTrue(host.webhook.getCards().isEmpty());
    }

    @Test
    void exporterKeepsTheRecipientStringThroughYaml() throws Exception {
        NotificationRecipientExporter exporter = host.module("notificationRecipient", "recipient.microsoftteams", "exporter");
        // The stored string must come back unchanged after going to properties, YAML and back.
        String stored = "https://teams.example/hook|#builds|f||||||";
        NotificationRecipientProperties properties = EntityPropertiesBuilders.build(exporter.toSpecsEntity("recipient.microsoftteams", stored));
        // The Specs properties name the Teams recipient type as their complete module key.
        assertEquals(AbstractChainAction.RECIPIENT_TYPE, properties.getAtlassianPlugin().getCompleteModuleKey());
        String yaml = new Yaml().dump(((MapNode) exporter.toYaml(properties)).get());
        Map<String, Object> read = new Yaml().load(yaml);
        NotificationRecipientProperties imported = EntityPropertiesBuilders.build(exporter.fromYaml(new MapNode(read, ValidationContext.empty())));
        assertEquals(stored, exporter.importNotificationRecipient(imported));
    }

    @Test
    void exporterFallsToTheDefaultOrRefusesOtherTypes() throws Exception {
        NotificationRecipientExporter exporter = host.module("notificationRecipient", "recipient.microsoftteams", "exporter");
        // A microsoft-teams key holding an empty map makes fromYaml return null.
        assertNull(exporter.fromYaml(new MapNode(Collections.singletonMap("microsoft-teams", Collections.emptyMap()), ValidationContext.empty())));
        NotificationRecipientProperties other = new WebhookRecipientProperties("hook", "https://example.org/hook");
        // Properties of another recipient type are refused with IllegalStateException by both the
        // import and the YAML export.
        assertThrows(IllegalStateException.class, () -> exporter.importNotificationRecipient(other));
        assertThrows(IllegalStateException.class, () -> exporter.toYaml(other));
    }

    @Test
    void getStartedPageRedirectsToTheGuide() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        // Same mount path as in the example: /plugins/servlet followed by the module's first
        // url-pattern.
        String path = "/plugins/servlet" + host.element("servlet", "microsoftTeamsGetStarted").getElementsByTagName("url-pattern").item(0).getTextContent();
        handler.addServlet(new ServletHolder((Servlet) host.module("servlet", "microsoftTeamsGetStarted", null)), path);
        server.setHandler(handler);
        server.start();
        try {
            // The added query string must not change the target; the Location still ends with the
            // guide page.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + path + "?x=1").openConnection();
            connection.setInstanceFollowRedirects(false);
            // A 302 with redirects turned off means the servlet itself answered with the redirect.
            assertEquals(302, connection.getResponseCode());
            assertTrue(connection.getHeaderField("Location").endsWith("/MTBAC/Microsoft-Teams-Bamboo-Connector-Guide.664764490.html"));
        } finally {
            server.stop();
        }
    }

    @Test
    void licenceIsRefusedByTheHostsLicenceManager() throws Exception {
        // This refusal is why the forms and views above show the licence warning and the recipient
        // and chain actions send nothing.
        assertFalse(host.spring.getBean(LicenseManager.class).isLicensed());
    }
}
