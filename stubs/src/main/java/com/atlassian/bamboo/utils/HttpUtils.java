// Stand-in for Bamboo's API: only the members the plug-in calls, written from their callers.
package com.atlassian.bamboo.utils;

public class HttpUtils {
    /**
     * The proxy set for a scheme by the system properties scheme.proxyHost and scheme.proxyPort,
     * or null when there is none. An unset port is -1, the scheme's default.
     */
    public static EndpointSpec getProxyForScheme(String scheme) {
        String host = System.getProperty(scheme + ".proxyHost");
        if (host == null || host.isEmpty()) {
            return null;
        }
        return new EndpointSpec(host, Integer.getInteger(scheme + ".proxyPort", -1));
    }

    public static class EndpointSpec {
        public final String host;
        public final int port;

        public EndpointSpec(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
