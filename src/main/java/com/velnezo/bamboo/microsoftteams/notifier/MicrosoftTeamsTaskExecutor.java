/*
 * Runs a Microsoft Teams notification as a build task. It reads the message and webhook URL from
 * the task's configuration map, builds the payload with MicrosoftTeamsEventCreator and posts it
 * with PayloadSender, writing progress to the build log. Any exception marks the task failed
 * instead of propagating. Otherwise the result builder's default outcome is returned.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.task.CommonTaskContext;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.sal.api.message.I18nResolver;

import org.apache.log4j.Logger;

public class MicrosoftTeamsTaskExecutor {

    private final static Logger log = Logger.getLogger(MicrosoftTeamsTaskExecutor.class);
    private final CommonTaskContext taskContext;
    private final TaskResultBuilder resultBuilder;
    private final I18nResolver i18nResolver;

    public MicrosoftTeamsTaskExecutor(final CommonTaskContext taskContext, final I18nResolver i18nResolver) {
        this.taskContext = taskContext;
        // Created up front so the success and failure paths both finish on the same builder.
        this.resultBuilder = TaskResultBuilder.newBuilder(taskContext);
        this.i18nResolver = i18nResolver;
    }

    public TaskResult execute() {
        try {
            taskContext.getBuildLogger().addBuildLogEntry("Task Microsoft Teams started.");

            final String message = taskContext.getConfigurationMap().get(Constants.MESSAGE);
            final String webhookUrl = taskContext.getConfigurationMap().get(Constants.WEBHOOK_URL);

            taskContext.getBuildLogger().addBuildLogEntry("Sending Microsoft Teams notification...");
            // Missing configuration values are passed on unchecked; whatever exception results,
            // such as from an unparsable URL, lands in the catch below and fails the task.
            new PayloadSender().send(webhookUrl, new MicrosoftTeamsEventCreator(i18nResolver).create(message, taskContext));
            taskContext.getBuildLogger().addBuildLogEntry("Microsoft Teams notification sent.");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            taskContext.getBuildLogger().addErrorLogEntry("Failed to execute task Microsoft Teams notification: " + e.getMessage());
            // Marks the result failed so build() below reports failure.
            resultBuilder.failedWithError();
        }
        return resultBuilder.build();
    }
}
