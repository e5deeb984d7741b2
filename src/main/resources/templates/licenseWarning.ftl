<#if mstisnotlicensed!false>
<div class="aui-message error">The Microsoft Teams notifier has no valid licence: nothing is sent and task settings are not saved.</div>
</#if>
