/*
 * Deployment counterpart of MicrosoftTeamsBuildTask. It wraps the I18nBeanFactory once in a
 * BambooI18nResolver and, for each deployment run, passes the DeploymentTaskContext and that
 * resolver to a new MicrosoftTeamsTaskExecutor, returning its TaskResult.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.deployments.execution.DeploymentTaskContext;
import com.atlassian.bamboo.deployments.execution.DeploymentTaskType;
import com.atlassian.bamboo.sal.message.BambooI18nResolver;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.sal.api.message.I18nResolver;

public class MicrosoftTeamsDeployTask implements DeploymentTaskType {
	private final I18nResolver i18nResolver;

	public MicrosoftTeamsDeployTask(I18nBeanFactory i18nBeanFactory) {
		this.i18nResolver = new BambooI18nResolver(i18nBeanFactory);
	}

	@Override
	public TaskResult execute(final DeploymentTaskContext taskContext) throws TaskException {
		return new MicrosoftTeamsTaskExecutor(taskContext, i18nResolver).execute();
	}
}
