/*
 * Supplies platform services to the plugin. Three services are injected as imported components,
 * while the plugin license manager, template renderer and results summary manager are looked up in
 * the OSGi registry when the bundle context is set. Those lookups happen once, so their getters
 * return whatever was registered at that moment, or null. LicenseManagerImpl casts the license
 * manager to PluginLicenseManager only after a null check.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.template.TemplateRenderer;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Named;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.osgi.context.BundleContextAware;

/**
 * Una clase para proveer de distintos Beans de distintos modos a este plugin
 * 
 */
@Named("beansImport")
public class BeansProvider implements BundleContextAware {
	private static final Logger log = LoggerFactory.getLogger(BeansProvider.class);

	@ComponentImport
	private CustomVariableContext customVariableContext;
	@ComponentImport
	private I18nResolver i18nResolver;
	@ComponentImport
	private I18nBeanFactory i18nBeanFactory;
	
	private TemplateRenderer templateRenderer;
	// Se define como Object porque puede ser null
	private Object pluginLicenseManager;
    private ResultsSummaryManager resultsSummaryManager;

	// Obtiene los servicios en tiempo de ejecución
	public void setBundleContext(BundleContext bundleContext) {
		// Each lookup is independent; a missing service leaves only its own field null.
		pluginLicenseManager = findBean(bundleContext, "com.atlassian.upm.api.license.PluginLicenseManager");
		templateRenderer = findBean(bundleContext, "com.atlassian.bamboo.template.TemplateRenderer");
        resultsSummaryManager = this.findBean(bundleContext, "com.atlassian.bamboo.resultsummary.ResultsSummaryManager");
	}
	
	// Busca un servicio OSGi por el nombre de su clase
	@SuppressWarnings({ "unchecked" })
	private <T> T findBean(BundleContext bundleContext, String className) {
		T ret = null;
		try {
			@SuppressWarnings("rawtypes")
			ServiceTracker st = new ServiceTracker(bundleContext, className, null);
			// The tracker stays open only long enough to read the current service and is then
			// closed; getService yields null when no such service is registered.
			st.open();
			ret = (T) st.getService();
			st.close();
		} catch (Error e) {
			// Only Errors are caught and logged, and the method then returns null instead of
			// propagating them.
			log.error(e.getMessage(), e);
		}
		return ret;
	}

	public CustomVariableContext getCustomVariableContext() {
		return customVariableContext;
	}

	public I18nResolver getI18nResolver() {
		return i18nResolver;
	}

	public I18nBeanFactory getI18nBeanFactory() {
		return i18nBeanFactory;
	}

	public TemplateRenderer getTemplateRenderer() {
		return templateRenderer;
	}

	public Object getPluginLicenseManager() {
		return pluginLicenseManager;
	}

    public ResultsSummaryManager getResultsSummaryManager() {
        return resultsSummaryManager;
    }
}
