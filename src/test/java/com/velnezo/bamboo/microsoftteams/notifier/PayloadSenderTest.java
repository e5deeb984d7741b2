/*
 * Checks how PayloadSender.send reacts to webhook answers. A client error's body becomes the
 * exception message, a 429 answer gets a fixed message, and an empty URL returns without an
 * exception.
 */
package com.velnezo.bamboo.microsoftteams.notifier;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/**
 * How the sender answers the webhook's errors.
 */
class PayloadSenderTest {
    @Test
    void aClientErrorThrowsWithTheAnswersBody() throws Exception {
        // The payload has a title but no text; the webhook's refusal body follows the "Error from
        // Microsoft Teams: " prefix.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new PayloadSender().send(PluginHost.get().webhook.getUrl(), "{\"title\":\"no text\"}"));
        assertEquals("Error from Microsoft Teams: Summary or Text is required.", e.getMessage());
    }

    @Test
    void tooManyRequestsHasItsOwnMessage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 429 with no body.
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        server.start();
        try {
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> new PayloadSender().send("http://127.0.0.1:" + server.getAddress().getPort() + "/", "{\"text\":\"x\"}"));
            assertEquals("Rate limited: too many requests.", e.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void anEmptyUrlSendsNothing() {
        assertDoesNotThrow(() -> new PayloadSender().send("", "{\"text\":\"x\"}"));
    }
}
