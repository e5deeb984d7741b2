package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.core.env.Environment;

@Named("MicrosoftTeamsLicenseManager")
public class LicenseManagerImpl implements LicenseManager {
	private static final Logger log = Logger.getLogger(LicenseManagerImpl.class);

	private boolean isDevMode;

	private BeansProvider beansProvider;

	@Inject
	public LicenseManagerImpl(Environment environment, BeansProvider beansProvider) {
		// Dev mode comes from the velnezo.dev.mode property. It is false when the property
		// is unset.
		isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);
		this.beansProvider = beansProvider;
	}

	/**
	 * Revisa la licencia usando {@link PluginLicenseManager}.<br/>
	 * <br/>
	 * En modo desarrollo se omite la revisión de la licencia.<br/>
	 * Si no se encuentra el servicio {@link PluginLicenseManager}, devuelve true.<br/>
	 */
	@Override
	public boolean isLicensed() {
		// Starts as true, so dev mode and an absent PluginLicenseManager both count as licensed.
		// Nothing is cached: every call checks again and logs.
		boolean result = true;
		if (isDevMode) {
			log.info("Microsoft Teams Bamboo Connector: License check is skipped");
		} else {
			if (beansProvider.getPluginLicenseManager() != null) {
				try {
					// If getLicense or the validity check throws, result keeps its default of
					// true.
					Option<PluginLicense> pl = ((PluginLicenseManager) beansProvider.getPluginLicenseManager()).getLicense();
					result = pl.isDefined() && ((PluginLicense) pl.get()).isValid();
				} catch (Exception e) {
					log.error("No Licence can be gotten");
					log.error(e.getMessage(), e);
				}
			}
			else {
				log.info("PluginLicenseManager is not defined");
			}
		}
		if(result) {
			log.info("Microsoft Teams Bamboo Connector: Plugin licensed.");
		}
		else {
			log.error("Microsoft Teams Bamboo Connector: There is no valid licence");
		}

		return result;
	}
}
