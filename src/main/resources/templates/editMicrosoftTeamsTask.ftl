<#ftl output_format="HTML">
<#include "licenseWarning.ftl">
<div class="field-group">
    <label for="mswebhookUrl">Webhook URL</label>
    <input type="text" class="text long-field" id="mswebhookUrl" name="mswebhookUrl" value="${mswebhookUrl!}">
</div>
<div class="field-group">
    <label for="msMessage">Message</label>
    <input type="text" class="text long-field" id="msMessage" name="msMessage" value="${msMessage!}">
</div>
