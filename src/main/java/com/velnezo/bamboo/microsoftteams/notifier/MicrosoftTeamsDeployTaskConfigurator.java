/*
 * Deployment-task configurator; it adds nothing to AbstractMicrosoftTeamsTaskConfigurator beyond
 * passing the license manager.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

public class MicrosoftTeamsDeployTaskConfigurator extends AbstractMicrosoftTeamsTaskConfigurator {
	public MicrosoftTeamsDeployTaskConfigurator(LicenseManager licenseManager) {
		super(licenseManager);
	}
}
