/*
 * Runs the plug-in from a command line. main starts an embedded Felix framework. join registers
 * host services in its bundle context, builds a Spring context that scans the plug-in package, and
 * creates one object for each top-level descriptor element that has a class attribute. run then
 * goes through the task form, both task types, the notification recipient, the chain actions, the
 * Specs exporter and the servlet in that order, printing each outcome. modules and moduleElements
 * are filled by join under the same keys, and run, child and recipient read them, so join must
 * finish before any of these is called.
 */
package com.velnezo.bamboo.microsoftteams.example;

import com.atlassian.bamboo.build.artifact.Artifact;
import com.atlassian.bamboo.build.artifact.ArtifactLink;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.builder.LifeCycleState;
import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.ChainStageResult;
import com.atlassian.bamboo.chains.StageExecution;
import com.atlassian.bamboo.chains.plugins.PostJobAction;
import com.atlassian.bamboo.chains.plugins.PreChainAction;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.deployments.execution.DeploymentContext;
import com.atlassian.bamboo.deployments.execution.DeploymentTaskContext;
import com.atlassian.bamboo.deployments.execution.DeploymentTaskType;
import com.atlassian.bamboo.notification.Notification;
import com.atlassian.bamboo.notification.NotificationRecipient;
import com.atlassian.bamboo.notification.NotificationRecipientExporter;
import com.atlassian.bamboo.notification.NotificationRule;
import com.atlassian.bamboo.notification.NotificationTransport;
import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.results.ExtraBuildResultsData;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.resultsummary.tests.TestResultsSummary;
import com.atlassian.bamboo.sal.message.BambooI18nResolver;
import com.atlassian.bamboo.specs.api.model.notification.NotificationRecipientProperties;
import com.atlassian.bamboo.specs.api.util.EntityPropertiesBuilders;
import com.atlassian.bamboo.specs.api.validators.common.ValidationContext;
import com.atlassian.bamboo.specs.yaml.MapNode;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.trigger.TriggerReason;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.velnezo.bamboo.microsoftteams.notifier.AbstractChainAction;
import com.velnezo.bamboo.microsoftteams.notifier.BuildProgressNotificationType;
import com.velnezo.bamboo.microsoftteams.notifier.LicenseManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.osgi.context.support.BundleContextAwareProcessor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.Yaml;
import teams.IncomingWebhook;

/**
 * Plays Bamboo's part once: joins the plug-in to the host stand-in as Bamboo does (OSGi services, a
 * Spring context, the modules of atlassian-plugin.xml), then runs each job once and
 * prints what came back.
 * Arguments: the task's message, and optionally a webhook URL (default: the Teams webhook
 * stand-in on a free loopback port).
 */
public class BambooHostExample {
    /**
     * The package Spring scans in join, so classes in it that Spring picks up are built with the
     * beans registered there and with the bundle-context post processing.
     */
    private static final String PLUGIN_PACKAGE = "com.velnezo.bamboo.microsoftteams.notifier";

    /**
     * Module key to the object create built for it; a later element with the same key replaces the
     * earlier entry.
     */
    private final Map<String, Object> modules = new HashMap<>();
    /**
     * Module key to its descriptor element, kept so child can find nested resource, configuration
     * and exporter elements and recipient can build fresh instances after join.
     */
    private final Map<String, Element> moduleElements = new HashMap<>();
    /**
     * The same instance is registered as an OSGi service in join and written to directly in run,
     * where the chain result is saved before the chain actions execute.
     */
    private final ResultsSummaryManager resultsSummaryManager = new ResultsSummaryManager();
    /**
     * The same instance is registered as a service and used in run to render the build task's edit
     * template with the configurator's context.
     */
    private final TemplateRenderer renderer = new TemplateRenderer();
    /**
     * Set and refreshed in join; create, child-based lookups and the bean lookups in run all need
     * that to have happened, and run closes it at its end.
     */
    private AnnotationConfigApplicationContext spring;

    /**
     * Prints usage and exits with status 2 when no message is given. The finally block stops
     * Felix, and the local webhook if one was made, even when join or run throws.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: BambooHostExample <message> [webhook URL]");
            System.exit(2);
        }
        // A second argument means no local webhook is created; webhook then stays null and
        // printCards prints nothing for the rest of the run.
        IncomingWebhook webhook = args.length > 1 ? null : new IncomingWebhook();
        String webhookUrl = args.length > 1 ? args[1] : webhook.getUrl();
        // Felix's storage is pointed at a new temporary directory, so each run starts with an
        // empty bundle cache.
        Felix felix = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE,
                Files.createTempDirectory("felix").toString()));
        felix.start();
        try {
            BambooHostExample host = new BambooHostExample();
            // join must come before run, because run reads the modules, descriptor elements and
            // Spring context that join fills.
            host.join(felix.getBundleContext());
            host.run(args[0], webhookUrl, webhook);
        } finally {
            felix.stop();
            if (webhook != null) {
                webhook.stop();
            }
        }
    }

    /**
     * OSGi services, then the Spring context with the host's beans and the plug-in's components,
     * then one instance of each module the descriptor names.
     */
    private void join(BundleContext bundleContext) throws Exception {
        // Each service is registered with no properties; renderer and resultsSummaryManager are
        // the same objects run later uses directly.
        bundleContext.registerService(PluginLicenseManager.class.getName(), new PluginLicenseManager(), null);
        bundleContext.registerService(TemplateRenderer.class.getName(), renderer, null);
        bundleContext.registerService(ResultsSummaryManager.class.getName(), resultsSummaryManager, null);

        Document descriptor;
        // try-with-resources closes the descriptor stream once parsing is done; the parsed
        // document is kept and reused for i18n, the module loop and, through moduleElements, every
        // later lookup.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        // Takes the first resource element in document order, at any depth, and uses its location
        // for the i18n bundle; a module's nested resource placed before it would be picked
        // instead.
        Element i18n = (Element) descriptor.getElementsByTagName("resource").item(0);
        I18nBeanFactory i18nBeanFactory = new I18nBeanFactory(i18n.getAttribute("location"));

        // Beans are registered as suppliers before refresh, so scanned components can have them
        // injected. The custom variable channel is given the value #builds; the recipient settings
        // in run name that variable.
        spring = new AnnotationConfigApplicationContext();
        spring.registerBean(I18nBeanFactory.class, () -> i18nBeanFactory);
        spring.registerBean(I18nResolver.class, () -> new BambooI18nResolver(i18nBeanFactory));
        spring.registerBean(CustomVariableContext.class, () -> new CustomVariableContext(Collections.singletonMap("channel", "#builds")));
        spring.registerBean(AdministrationConfigurationAccessor.class, () -> new AdministrationConfigurationAccessor("http://localhost:8085/"));
        // Added before scan and refresh so beans created during refresh, and later through create,
        // receive the bundle context when they ask for it.
        spring.getBeanFactory().addBeanPostProcessor(new BundleContextAwareProcessor(bundleContext));
        spring.scan(PLUGIN_PACKAGE);
        spring.refresh();

        // Only direct children of the root that carry a class attribute become modules; nested
        // elements such as configuration or exporter are created later on demand through child and
        // create.
        NodeList children = descriptor.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element && ((Element) children.item(i)).hasAttribute("class")) {
                Element module = (Element) children.item(i);
                modules.put(module.getAttribute("key"), create(module));
                moduleElements.put(module.getAttribute("key"), module);
            }
        }
    }

    /**
     * Each call builds a new autowired instance of the class named by the element's class
     * attribute, so callers get separate objects. An unknown class name surfaces as
     * ClassNotFoundException.
     */
    private Object create(Element element) throws ClassNotFoundException {
        return spring.getAutowireCapableBeanFactory().createBean(Class.forName(element.getAttribute("class")));
    }

    /**
     * Returns the first element with the tag under the module, at any depth, whose name attribute
     * equals name, or simply the first one when name is null. Throws IllegalStateException naming
     * the module, tag and name when nothing matches.
     */
    private Element child(String moduleKey, String tag, String name) {
        NodeList nodes = moduleElements.get(moduleKey).getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (name == null || name.equals(element.getAttribute("name"))) {
                return element;
            }
        }
        throw new IllegalStateException(moduleKey + " has no " + tag + " " + name);
    }

    /**
     * A new recipient, as the host makes one for each rule, with the templates its module names.
     */
    private AbstractNotificationRecipient recipient() throws ClassNotFoundException {
        // create runs on the module element each time, so the editor and the initialised recipient
        // in run are separate objects; state passes between them only through the stored config
        // string.
        AbstractNotificationRecipient recipient = (AbstractNotificationRecipient) create(moduleElements.get("recipient.microsoftteams"));
        // The module descriptor is given the edit and then the view resource location, in that
        // order, taken from the module's resource elements with those names.
        recipient.setModuleDescriptor(new NotificationRecipientModuleDescriptor(
                child("recipient.microsoftteams", "resource", "edit").getAttribute("location"),
                child("recipient.microsoftteams", "resource", "view").getAttribute("location")));
        return recipient;
    }

    /**
     * Each step prints its own result. The recipient string produced by the settings step feeds
     * the build notification, the chain's notification rule and the Specs export, so those steps
     * must stay after it.
     */
    private void run(String message, String webhookUrl, IncomingWebhook webhook) throws Exception {
        System.out.println("== licence: licensed = " + spring.getBean(LicenseManager.class).isLicensed());

        System.out.println("== build task settings form");
        // The configurator is the class named on the build task's configuration element, built
        // fresh rather than taken from modules.
        AbstractTaskConfigurator configurator = (AbstractTaskConfigurator) create(child("microsoftTeamsBuildTask", "configuration", null));
        Map<String, Object> context = new HashMap<>();
        // populateContextForCreate fills the map the build task's edit template is rendered with,
        // as for a new task.
        configurator.populateContextForCreate(context);
        System.out.println(renderer.render(child("microsoftTeamsBuildTask", "resource", "edit").getAttribute("location"), context));
        // Saved twice: first with the given message, then with an empty one, which takes the error
        // branch of save instead of printing a config.
        save(configurator, message, webhookUrl);
        save(configurator, "", webhookUrl);

        // The tasks run on the configuration Bamboo holds for a task that was saved before.
        Map<String, String> config = new HashMap<>();
        // Same keys as the form fields in save, the ones the validation errors in JobsTest name.
        config.put("mswebhookUrl", webhookUrl);
        config.put("msMessage", message);

        System.out.println("== build task");
        // The build context carries the plan result key, the name the build task's card text must
        // equal, and the trigger reason.
        BuildContext buildContext = new BuildContext(new PlanResultKey("PROJ-PLAN-7"), "Project - Plan #7", new TriggerReason("was manually triggered by Alice"));
        TaskContext taskContext = new TaskContext(new ConfigurationMap(config), buildContext);
        // report prints the task state, the build logger's error log and the card count. The count
        // is cumulative, because run never clears the webhook's cards.
        report(taskContext, ((TaskType) modules.get("microsoftTeamsBuildTask")).execute(taskContext), webhook);

        System.out.println("== deployment task");
        // The deployment task gets a new configuration map with the same contents and a deployment
        // context that carries the deployment name.
        DeploymentTaskContext deploymentTaskContext = new DeploymentTaskContext(new ConfigurationMap(config), new DeploymentContext("Release 1.0 to Production"));
        report(deploymentTaskContext, ((DeploymentTaskType) modules.get("microsoftTeamsDeployTask")).execute(deploymentTaskContext), webhook);

        System.out.println("== notification recipient settings");
        // The editor only turns form parameters into the stored string; a second recipient is
        // initialised from that string below, as when a saved rule is read back.
        NotificationRecipient editor = recipient();
        System.out.println(editor.getEditHtml());
        // Parameters are string arrays, as in a servlet request; the channel is left as a variable
        // reference and is not resolved here.
        Map<String, String[]> params = new HashMap<>();
        params.put("mswebhookUrl", new String[]{webhookUrl});
        params.put("mschannel", new String[]{"${bamboo.channel}"});
        params.put("mstisenabled", new String[]{"true"});
        params.put("msBuildStarted", new String[]{"true"});
        params.put("msBuildInProgress", new String[]{"true"});
        params.put("msBuildFinished", new String[]{"true"});
        editor.populate(params);
        // After populate, getRecipientConfig gives the pipe-separated string that init, the
        // notification rule and the exporter below all take.
        String recipientString = editor.getRecipientConfig();
        System.out.println("Stored recipient: " + recipientString);
        AbstractNotificationRecipient recipient = recipient();
        recipient.init(recipientString);
        System.out.println(recipient.getViewHtml());

        System.out.println("== build notification for a failed chain with two jobs");
        ImmutableChain chain = new ImmutableChain();
        // The last result key is set because MicrosoftTeamsChainActionCreatorTest shows the plan
        // name is linked only when one exists.
        chain.setLastResultKey(new PlanResultKey("PROJ-PLAN-7"));
        // One progress-type rule for the Teams recipient type, holding the recipient string, is
        // added to the chain's notification set.
        chain.getNotificationSet().getNotificationRules().add(new NotificationRule(BuildProgressNotificationType.KEY, AbstractChainAction.RECIPIENT_TYPE, recipientString));
        // Two jobs in one stage: Compile succeeded and carries test totals, Test failed and
        // carries one error line, so the chain mixes a passing and a failing job.
        BuildResultsSummary compile = new BuildResultsSummary(new PlanResultKey("PROJ-PLAN-JOB1-7"), "Compile", BuildState.SUCCESS, LifeCycleState.FINISHED);
        compile.setTestResultsSummary(new TestResultsSummary(12, 0, 3723500));
        BuildResultsSummary test = new BuildResultsSummary(new PlanResultKey("PROJ-PLAN-JOB2-7"), "Test", BuildState.FAILED, LifeCycleState.FINISHED);
        test.setExtraBuildResultsData(new ExtraBuildResultsData(Arrays.asList("Test FooTest failed")));
        ChainResultsSummary chainResult = new ChainResultsSummary(new PlanResultKey("PROJ-PLAN-7"), chain, BuildState.FAILED, LifeCycleState.FINISHED,
                Collections.singletonList(new ChainStageResult("Default Stage", Arrays.asList(compile, test))));
        chainResult.setArtifactLinks(Collections.singletonList(new ArtifactLink("jar", new Artifact(chainResult.getPlanResultKey()))));
        chainResult.setUniqueAuthors(new LinkedHashSet<>(Collections.singletonList(new com.atlassian.bamboo.author.Author("Alice Smith"))));
        ((NotificationRecipient.RequiresPlan) recipient).setPlan(chain);
        ((NotificationRecipient.RequiresResultSummary) recipient).setResultsSummary(chainResult);
        // The notification gives HTML content through HtmlImContentProvidingNotification as well
        // as plain IM text. Before this point the recipient receives the plan and the results
        // summary through the plan and result-summary interfaces.
        Notification notification = new Notification.HtmlImContentProvidingNotification() {
            @Override
            public String getHtmlImContent() {
                return "<a href=\"http://localhost:8085/browse/PROJ-PLAN-7\">Project &rsaquo; Plan &rsaquo; #7</a> failed. 1 of 12 tests failed.";
            }

            @Override
            public String getIMContent() {
                return "Project > Plan > #7 failed.";
            }
        };
        // The same notification goes to every transport the initialised recipient returns.
        for (NotificationTransport transport : recipient.getTransports()) {
            transport.sendNotification(notification);
        }
        // Cards are only counted here; JobsTest shows this same path adds no card while the
        // licence is refused.
        printCards(webhook);

        System.out.println("== chain progress notifications");
        // The chain result is saved before the actions run, the same order JobsTest uses.
        resultsSummaryManager.saveResultsSummary(chainResult);
        // Both actions share one chain execution built on the build context, and the post-job
        // action receives the failed Test job's summary.
        ChainExecution chainExecution = new ChainExecution(buildContext);
        ((PreChainAction) modules.get("microsoftTeamsPreBuildAction")).execute(chain, chainExecution);
        ((PostJobAction) modules.get("microsoftTeamsPostJobAction")).execute(new StageExecution(chainExecution), new ImmutableJob(), test);
        printCards(webhook);

        System.out.println("== Bamboo Specs");
        // Round-trips the recipient string: the exporter turns it into Specs properties and then
        // YAML, SnakeYAML dumps and reloads that as a plain map, and the exporter reads it back
        // and imports a string again.
        NotificationRecipientExporter exporter = (NotificationRecipientExporter) create(child("recipient.microsoftteams", "exporter", null));
        NotificationRecipientProperties properties = EntityPropertiesBuilders.build(exporter.toSpecsEntity("recipient.microsoftteams", recipientString));
        String yaml = new Yaml().dump(((MapNode) exporter.toYaml(properties)).get());
        System.out.print(yaml);
        Map<String, Object> read = new Yaml().load(yaml);
        NotificationRecipientProperties imported = EntityPropertiesBuilders.build(exporter.fromYaml(new MapNode(read, ValidationContext.empty())));
        System.out.println("Read back: " + exporter.importNotificationRecipient(imported));

        System.out.println("== get-started page");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Bound to loopback on a port the server picks, read back with getLocalPort after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        // The mount path is /plugins/servlet followed by the text of the module's first
        // url-pattern element.
        String path = "/plugins/servlet" + moduleElements.get("microsoftTeamsGetStarted").getElementsByTagName("url-pattern").item(0).getTextContent();
        handler.addServlet(new ServletHolder((Servlet) modules.get("microsoftTeamsGetStarted")), path);
        server.setHandler(handler);
        server.start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + path).openConnection();
            // Redirects are not followed, so the printed code and Location header are the
            // servlet's own response.
            connection.setInstanceFollowRedirects(false);
            System.out.println("GET " + path + " -> " + connection.getResponseCode() + " Location: " + connection.getHeaderField("Location"));
        } finally {
            server.stop();
        }
        spring.close();
    }

    /**
     * Validates the task form as the host does on submit and saves it only when no error came
     * back, and prints what came back.
     */
    private static void save(AbstractTaskConfigurator configurator, String message, String webhookUrl) {
        // Only the message and webhook URL are sent. The same parameter map goes to both validate
        // and generateTaskConfigMap, and null is passed as the previous task definition.
        Map<String, String> form = new HashMap<>();
        form.put("msMessage", message);
        form.put("mswebhookUrl", webhookUrl);
        ActionParametersMap params = new ActionParametersMap(form);
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(params, errors);
        // Saving depends only on an empty error map; the empty-message call from run ends up in
        // the else branch.
        if (errors.getErrors().isEmpty()) {
            System.out.println("Saved task config: " + configurator.generateTaskConfigMap(params, null));
        } else {
            System.out.println("Form with message '" + message + "' not saved, errors " + errors.getErrors());
        }
    }

    private static void report(CommonTaskContext taskContext, TaskResult result, IncomingWebhook webhook) {
        // Reads the error log after execute, so entries the task logged while failing appear here.
        System.out.println("Task state: " + result.getTaskState() + ", error log: " + taskContext.getBuildLogger().getErrorLog());
        printCards(webhook);
    }

    private static void printCards(IncomingWebhook webhook) {
        // No count is printed when a URL was passed on the command line, since no local webhook
        // then exists.
        if (webhook != null) {
            System.out.println("Cards the webhook has accepted: " + webhook.getCards().size());
        }
    }
}
