/*
 * Key strings for configuration maps and form context; the task configurator stores the webhook
 * URL and message under WEBHOOK_URL and MESSAGE, and the license flag under IS_NOT_LICENSED.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

public class Constants {
	public static String WEBHOOK_URL = "mswebhookUrl";
	public static String CHANNEL = "mschannel";
	public static String INCLUDE_IMAGE= "msincludeimage";
	public static String IS_NOT_LICENSED = "mstisnotlicensed";
	public static String ENABLED = "mstisenabled";

	public static final String MESSAGE = "msMessage";
	public static final String BUILD_STARTED = "msBuildStarted";
	public static final String BUILD_IN_PROGRESS = "msBuildInProgress";
	public static final String BUILD_FINISHED = "msBuildFinished";
	public static final String INCLUDE_ARTIFACTS = "msIncludeArtifacts";
}
