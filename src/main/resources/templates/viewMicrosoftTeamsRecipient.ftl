<#ftl output_format="HTML">
<#include "licenseWarning.ftl">
<#macro flag name label>${label}: ${(.vars[name]!false)?then("yes", "no")}</#macro>
<div>Microsoft Teams<#if mschannel?has_content> ${mschannel}</#if>, webhook <#if mswebhookUrl?has_content>set<#else>not set</#if></div>
<div><@flag "mstisenabled" "Enabled"/>, <@flag "msincludeimage" "image"/>, <@flag "msIncludeArtifacts" "artifacts"/>,
    <@flag "msBuildStarted" "chain started"/>, <@flag "msBuildInProgress" "job finished"/>, <@flag "msBuildFinished" "chain finished"/></div>
