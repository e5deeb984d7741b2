package com.velnezo.bamboo.microsoftteams.notifier;

/**
 * Servicio para trabajar con la licencia del plugin
 *
 */
public interface LicenseManager {
	/**
	 * True when the plugin may send messages and save task settings.
	 */
	boolean isLicensed();
}
