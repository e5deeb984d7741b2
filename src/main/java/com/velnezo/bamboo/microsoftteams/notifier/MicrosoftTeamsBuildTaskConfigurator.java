/*
 * Build-task configurator; all form, storage and validation behaviour comes from
 * AbstractMicrosoftTeamsTaskConfigurator.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

public class MicrosoftTeamsBuildTaskConfigurator extends AbstractMicrosoftTeamsTaskConfigurator {
	public MicrosoftTeamsBuildTaskConfigurator(LicenseManager licenseManager) {
		super(licenseManager);
	}
}
