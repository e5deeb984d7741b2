<#ftl output_format="HTML">
<#include "licenseWarning.ftl">
<#macro checkbox name label>
<div class="checkbox">
    <input type="checkbox" class="checkbox" id="${name}" name="${name}" value="true"<#if .vars[name]!false> checked</#if>>
    <label for="${name}">${label}</label>
</div>
</#macro>
<div class="field-group">
    <label for="mswebhookUrl">Webhook URL</label>
    <input type="text" class="text long-field" id="mswebhookUrl" name="mswebhookUrl" value="${mswebhookUrl!}">
</div>
<div class="field-group">
    <label for="mschannel">Channel</label>
    <input type="text" class="text long-field" id="mschannel" name="mschannel" value="${mschannel!}">
</div>
<@checkbox "mstisenabled" "Enabled"/>
<@checkbox "msincludeimage" "Include the status image"/>
<@checkbox "msIncludeArtifacts" "Include artifact links"/>
<@checkbox "msBuildStarted" "Chain started"/>
<@checkbox "msBuildInProgress" "Job finished (chain in progress)"/>
<@checkbox "msBuildFinished" "Chain finished"/>
