/*
 * Posts a JSON string to a webhook URL with Apache HttpClient. Each call builds a fresh client
 * with 20-second timeouts, routed through Bamboo's proxy for the URL scheme when one is set. send
 * parses the URL, posts the body as UTF-8, reads the response body, and closes the response and
 * client in finally on every path. Status codes of 400 and above become RuntimeExceptions, with
 * 429 reported as rate limiting, so callers see failures only as exceptions.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import com.atlassian.bamboo.utils.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class PayloadSender {
    /**
     * Seconds; createClient multiplies by 1000 because RequestConfig takes milliseconds, e.g. 20 *
     * 1000 = 20000 ms.
     */
    public static final int DEFAULT_TIMEOUT = 20;
    private final static Logger log = Logger.getLogger(PayloadSender.class);

    public void send(String webhookUrl, String content) throws Exception {
        URI uri = null;
        try {
            // Parsing first turns a malformed URL into a RuntimeException before any client is
            // built; a null URL makes this constructor throw NullPointerException instead.
            uri = new URI(webhookUrl);
        } catch (URISyntaxException e) {
            log.error("Unable to set up proxy settings, invalid URI encountered: " + e);
            throw new RuntimeException("Invalid webhook URL: " + e.getReason(), e);
        }

        // Declared outside the try so finally can close whichever of the two was opened.
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        try {
            client = createClient(uri);
            final HttpPost method = new HttpPost();
            method.setURI(uri);
            method.addHeader("Content-Type", "application/json");
            method.setEntity(new StringEntity(content, StandardCharsets.UTF_8));

            // only the host is logged, the full webhook URL carries an access token
            log.debug("Url host: " + method.getURI().getHost());
            // An empty string parses as an empty relative URI, so this returns without sending,
            // and finally still closes the client built above.
            if (method.getURI().toString().length() == 0) {
                log.error("Url was not configured, won't try to send notification to Microsoft Teams");
                return;
            }
            log.debug("Headers" + method.getEntity().toString());

            response = client.execute(method);
            log.debug(">>>>>>>>>>>> Request was sent to Microsoft Teams");
            final HttpEntity entity = response.getEntity();
            // Read before the status check so the error message below can carry the response body.
            String responseContent = EntityUtils.toString(entity);

            log.debug("-------- Response --------\n");
            log.debug("Status code: " + response.getStatusLine().getStatusCode());
            log.debug("Response content: ");
            log.debug(responseContent);

            if (response.getStatusLine().getStatusCode() >= 400) {
                // 429 is checked first so rate limiting gets its own message instead of the
                // generic error with the body.
                if (response.getStatusLine().getStatusCode() == 429) {
                    log.warn("Rate limited: too many requests.");
                    throw new RuntimeException("Rate limited: too many requests.");
                }
                log.warn("Error from Microsoft Teams");
                log.warn(responseContent);
                throw new RuntimeException("Error from Microsoft Teams: " + responseContent);
            }
        } finally {
            if (response != null) {
                response.close();
            }
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Builds a new client on every call; the caller owns it and must close it, as send does in its
     * finally.
     */
    public CloseableHttpClient createClient(URI uri) {
        final RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(DEFAULT_TIMEOUT * 1000)
                .setConnectionRequestTimeout(DEFAULT_TIMEOUT * 1000)
                .setSocketTimeout(DEFAULT_TIMEOUT * 1000)
                .build();
        // Looks up Bamboo's proxy for the URL's scheme, e.g. https; a null result means the client
        // connects directly.
        HttpUtils.EndpointSpec proxyForScheme = HttpUtils.getProxyForScheme(uri.getScheme());

        if (proxyForScheme != null) {
            final HttpHost proxy = new HttpHost(proxyForScheme.host, proxyForScheme.port);
            // Routes every request from this client through the proxy host and port.
            final DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            return HttpClients.custom()
                    .setRoutePlanner(routePlanner)
                    .setDefaultRequestConfig(requestConfig)
                    .build();
        }
        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .build();
    }
}
