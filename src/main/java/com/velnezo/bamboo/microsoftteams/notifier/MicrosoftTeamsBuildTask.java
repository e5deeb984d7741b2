/*
 * Bamboo build task that hands execution to MicrosoftTeamsTaskExecutor. The I18nBeanFactory is
 * wrapped once in a BambooI18nResolver, and each execute call builds a new executor from the task
 * context and that resolver, then returns its result.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.sal.message.BambooI18nResolver;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.sal.api.message.I18nResolver;

public class MicrosoftTeamsBuildTask implements TaskType {
	private final I18nResolver i18nResolver;

	public MicrosoftTeamsBuildTask(I18nBeanFactory i18nBeanFactory) {
		this.i18nResolver = new BambooI18nResolver(i18nBeanFactory);
	}

	@Override
	public TaskResult execute(final TaskContext taskContext) throws TaskException {
		return new MicrosoftTeamsTaskExecutor(taskContext, i18nResolver).execute();
	}
}
