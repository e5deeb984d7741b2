/*
 * Builds, once and lazily, the environment that the plug-in's classes run in under test. It starts
 * an embedded Felix framework holding host services and parses atlassian-plugin.xml. It also
 * creates an i18n resolver from the descriptor's i18n resource, and a Spring context that scans
 * this package with those beans and hands the bundle context to beans that ask for it. Tests reach
 * it through get(), then create modules by descriptor key through module() and create(), which
 * autowire from that same context. failedChain() is static and builds a fixed result without
 * touching the host.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.author.Author;
import com.atlassian.bamboo.build.artifact.Artifact;
import com.atlassian.bamboo.build.artifact.ArtifactLink;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.builder.LifeCycleState;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.ChainStageResult;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.notification.recipients.AbstractNotificationRecipient;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.plugin.descriptor.NotificationRecipientModuleDescriptor;
import com.atlassian.bamboo.results.ExtraBuildResultsData;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.sal.message.BambooI18nResolver;
import com.atlassian.bamboo.resultsummary.tests.TestResultsSummary;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.osgi.context.support.BundleContextAwareProcessor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import teams.IncomingWebhook;

/**
 * The plug-in joined to the host stand-in as example/ joins it: the host's services in Felix, a
 * Spring context that scans the plug-in, the modules that atlassian-plugin.xml names, and the Teams
 * webhook stand-in. One for all tests.
 */
class PluginHost {
    /**
     * No trailing slash here, while the administration configuration receives BASE_URL + "/".
     * Expected links are written as BASE_URL + "/browse/...".
     */
    static final String BASE_URL = "http://localhost:8085";
    /**
     * Held for the whole run and guarded by the synchronized get().
     */
    private static PluginHost host;

    /**
     * Gives PayloadSenderTest a webhook URL to post to.
     */
    final IncomingWebhook webhook = new IncomingWebhook();
    /**
     * Both of these objects are registered as Felix services in the constructor and kept here so
     * tests can reach them.
     */
    final ResultsSummaryManager resultsSummaryManager = new ResultsSummaryManager();
    final TemplateRenderer renderer = new TemplateRenderer();
    /**
     * Assigned only after the descriptor is parsed, because the location of the i18n bundle is
     * read from it.
     */
    final I18nResolver i18nResolver;
    final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    /**
     * Parsed once; element() and template() search it.
     */
    private final Document descriptor;

    /**
     * Synchronized so that concurrent callers cannot build two hosts, each with its own Felix
     * framework. If construction throws, host stays null and the next call tries again.
     */
    static synchronized PluginHost get() throws Exception {
        if (host == null) {
            host = new PluginHost();
        }
        return host;
    }

    private PluginHost() throws Exception {
        // A fresh temporary directory serves as Felix's bundle storage, so each run starts with an
        // empty cache.
        Felix felix = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        // Started before getBundleContext() so that the system bundle context exists for
        // registering the services below.
        felix.start();
        BundleContext bundleContext = felix.getBundleContext();
        // Each service is registered with no properties; the license manager is not kept in a
        // field.
        bundleContext.registerService(PluginLicenseManager.class.getName(), new PluginLicenseManager(), null);
        bundleContext.registerService(TemplateRenderer.class.getName(), renderer, null);
        bundleContext.registerService(ResultsSummaryManager.class.getName(), resultsSummaryManager, null);

        // try-with-resources closes the stream. If the resource is absent, in is null and
        // DocumentBuilder.parse throws IllegalArgumentException.
        try (InputStream in = PluginHost.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        // Finds the resource whose key or name is "i18n" and takes its location as the bundle
        // path.
        I18nBeanFactory i18nBeanFactory = new I18nBeanFactory(element("resource", "i18n").getAttribute("location"));
        i18nResolver = new BambooI18nResolver(i18nBeanFactory);
        // Beans are registered as suppliers before scan and refresh, so the scanned components can
        // be autowired with them.
        spring.registerBean(I18nBeanFactory.class, () -> i18nBeanFactory);
        spring.registerBean(I18nResolver.class, () -> i18nResolver);
        // Supplies a single variable, channel, set to "#builds".
        spring.registerBean(CustomVariableContext.class, () -> new CustomVariableContext(Collections.singletonMap("channel", "#builds")));
        spring.registerBean(AdministrationConfigurationAccessor.class, () -> new AdministrationConfigurationAccessor(BASE_URL + "/"));
        // Added before refresh so that beans made during refresh, and later through create(),
        // receive the bundle context.
        spring.getBeanFactory().addBeanPostProcessor(new BundleContextAwareProcessor(bundleContext));
        spring.scan(getClass().getPackage().getName());
        // This context can be refreshed only once, so every registration must come first; a second
        // PluginHost would need a new context.
        spring.refresh();
    }

    /**
     * The first element with that tag whose key or name attribute is the given one.
     */
    Element element(String tag, String keyOrName) {
        // Searches in document order and returns the first element whose key or name attribute
        // matches. getAttribute gives "" for an absent attribute, so an empty keyOrName matches
        // the first element that lacks a key or a name.
        NodeList nodes = descriptor.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (keyOrName.equals(element.getAttribute("key")) || keyOrName.equals(element.getAttribute("name"))) {
                return element;
            }
        }
        throw new IllegalArgumentException("No " + tag + " " + keyOrName);
    }

    /**
     * A new instance of the class an element names, created as the host creates modules.
     */
    @SuppressWarnings("unchecked")
    <T> T create(Element element) throws ClassNotFoundException {
        // createBean autowires the named class from the Spring context and runs the post
        // processors. The unchecked cast means a wrong T only fails at the caller's assignment,
        // with ClassCastException.
        return (T) spring.getAutowireCapableBeanFactory().createBean(Class.forName(element.getAttribute("class")));
    }

    /**
     * A module's class, or the class of the first child with the given tag (configuration, exporter).
     */
    <T> T module(String tag, String key, String childTag) throws ClassNotFoundException {
        Element module = element(tag, key);
        // getElementsByTagName searches all descendants, not only direct children. If none match,
        // item(0) is null and create() fails with NullPointerException.
        return create(childTag == null ? module : (Element) module.getElementsByTagName(childTag).item(0));
    }

    String template(String tag, String key, String name) {
        // Looks only at resource elements inside the module and returns the location of the first
        // one with the given name.
        NodeList resources = element(tag, key).getElementsByTagName("resource");
        for (int i = 0; i < resources.getLength(); i++) {
            if (name.equals(((Element) resources.item(i)).getAttribute("name"))) {
                return ((Element) resources.item(i)).getAttribute("location");
            }
        }
        throw new IllegalArgumentException(key + " has no template " + name);
    }

    AbstractNotificationRecipient recipient() throws ClassNotFoundException {
        AbstractNotificationRecipient recipient = module("notificationRecipient", "recipient.microsoftteams", null);
        // Creating the bean does not set its descriptor, so it is given one here carrying the
        // locations of its edit and view templates.
        recipient.setModuleDescriptor(new NotificationRecipientModuleDescriptor(
                template("notificationRecipient", "recipient.microsoftteams", "edit"),
                template("notificationRecipient", "recipient.microsoftteams", "view")));
        return recipient;
    }

    /**
     * Build 7 of PROJ-PLAN, failed: job Compile passed its 12 tests in 01:02:03, job Test failed with
     * one build error. Two authors and one shared artifact.
     */
    static ChainResultsSummary failedChain() {
        ImmutableChain chain = new ImmutableChain();
        chain.setLastResultKey(new PlanResultKey("PROJ-PLAN-7"));
        BuildResultsSummary compile = new BuildResultsSummary(new PlanResultKey("PROJ-PLAN-JOB1-7"), "Compile", BuildState.SUCCESS, LifeCycleState.FINISHED);
        // 12 tests, none failed, and 3723500 ms, which is 1 h 2 min 3.5 s, shown as 01:02:03.
        compile.setTestResultsSummary(new TestResultsSummary(12, 0, 3723500));
        BuildResultsSummary test = new BuildResultsSummary(new PlanResultKey("PROJ-PLAN-JOB2-7"), "Test", BuildState.FAILED, LifeCycleState.FINISHED);
        test.setExtraBuildResultsData(new ExtraBuildResultsData(Collections.singletonList("Test FooTest failed")));
        // This constructor also links each job back to this chain summary.
        ChainResultsSummary result = new ChainResultsSummary(new PlanResultKey("PROJ-PLAN-7"), chain, BuildState.FAILED, LifeCycleState.FINISHED,
                Collections.singletonList(new ChainStageResult("Default Stage", Arrays.asList(compile, test))));
        // LinkedHashSet keeps Alice before Bob, which gives the expected "Alice Smith, Bob Jones".
        result.setUniqueAuthors(new LinkedHashSet<>(Arrays.asList(new Author("Alice Smith"), new Author("Bob Jones"))));
        // The artifact is keyed by the chain's PROJ-PLAN-7, the key that the expected browse link
        // uses.
        result.setArtifactLinks(Collections.singletonList(new ArtifactLink("jar", new Artifact(result.getPlanResultKey()))));
        return result;
    }
}
