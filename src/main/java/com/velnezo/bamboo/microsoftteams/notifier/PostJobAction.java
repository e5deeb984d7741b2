/*
 * Sends a job-level Teams notification after each job of a chain finishes, as a Bamboo post-job
 * action named PostJobAction. All dependencies go to AbstractChainAction, which does the sending.
 * This class only picks the context, summary and event type.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.chains.StageExecution;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.plan.cache.ImmutableJob;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NotNull;

@Named("PostJobAction")
public class PostJobAction extends AbstractChainAction implements com.atlassian.bamboo.chains.plugins.PostJobAction {

    @Inject
    public PostJobAction(final BeansProvider beansProvider,
                         @ComponentImport final I18nResolver i18nResolver,
                         @ComponentImport final AdministrationConfigurationAccessor administrationConfigurationAccessor,
                         final LicenseManager licenseManager) {
        super(beansProvider, i18nResolver, administrationConfigurationAccessor, licenseManager);
    }

    @Override
    public void execute(@NotNull StageExecution stageExecution, @NotNull ImmutableJob immutableJob, @NotNull BuildResultsSummary buildResultsSummary) {
        // Assumes the chain's build identifier is a BuildContext; any other type makes this cast
        // throw ClassCastException.
        @NotNull final BuildContext context = (BuildContext) stageExecution.getChainExecution().getBuildIdentifier();
        // Passes the chain's results summary, not the job's own, together with Notification.JOB.
        this.sendNotification(context, buildResultsSummary.getChainResultsSummary(), Notification.JOB);
    }
}
