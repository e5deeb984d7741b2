/*
 * Sends a Teams notification when a chain starts, as a Bamboo pre-chain action named
 * PreBuildAction. It delegates to AbstractChainAction.sendNotification with Notification.STARTED.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.chains.plugins.PreChainAction;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.inject.Inject;
import javax.inject.Named;

import org.jetbrains.annotations.NotNull;

@Named("PreBuildAction")
public class PreBuildAction extends AbstractChainAction implements PreChainAction {

    @Inject
    public PreBuildAction(final BeansProvider beansProvider,
                          @ComponentImport final I18nResolver i18nResolver,
                          @ComponentImport final AdministrationConfigurationAccessor administrationConfigurationAccessor,
                          final LicenseManager licenseManager) {
        super(beansProvider, i18nResolver, administrationConfigurationAccessor, licenseManager);
    }

    @Override
    public void execute(@NotNull final ImmutableChain immutableChain, @NotNull final ChainExecution chainExecution) throws InterruptedException, Exception {
        // Same cast as in PostJobAction: a build identifier that is not a BuildContext throws
        // ClassCastException.
        @NotNull final BuildContext context = (BuildContext) chainExecution.getBuildIdentifier();
        // No results summary is passed because the chain has not produced one yet.
        this.sendNotification(context, null, Notification.STARTED);
    }
}
