/*
 * Answers every GET with a redirect to a fixed external guide page; the request is not read, and
 * other HTTP methods keep HttpServlet's default handling.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetStartedServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect("https://help.vendor.example/MTBAC/Microsoft-Teams-Bamboo-Connector-Guide.664764490.html");
    }
}
