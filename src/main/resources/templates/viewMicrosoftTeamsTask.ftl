<#ftl output_format="HTML">
<#include "licenseWarning.ftl">
<div class="field-group"><strong>Webhook URL</strong> ${mswebhookUrl!}</div>
<div class="field-group"><strong>Message</strong> ${msMessage!}</div>
