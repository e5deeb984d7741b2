// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.template;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * Renders the FreeMarker templates found on the class path.
 */
public class TemplateRenderer {
    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

    public TemplateRenderer() {
        configuration.setClassForTemplateLoading(TemplateRenderer.class, "/");
        configuration.setDefaultEncoding("UTF-8");
    }

    public String render(String templatePath, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        try {
            configuration.getTemplate(templatePath).process(context, out);
        } catch (IOException | TemplateException e) {
            throw new IllegalStateException("Cannot render " + templatePath + ": " + e.getMessage(), e);
        }
        return out.toString();
    }
}
