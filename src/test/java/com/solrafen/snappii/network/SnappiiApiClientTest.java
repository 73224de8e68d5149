/*
 * Runs typed commands through SnappiiApiClient against the test server, both synchronously with
 * executeSync and through the Single that execute returns. It checks the parsed data, what the
 * server recorded, and which exceptions come out for refusals, for a proxy's error page and for a
 * closed port. Two tests start their own HttpServer on a free loopback port to serve answers the
 * test server does not give, and stop it in finally.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.commands.SendSubscriptionInfoCommand;
import com.solrafen.snappii.network.commands.VerifyOAuthCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.responses.AppInfoResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SnappiiApiClientTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void typedCommandsRoundTripEncrypted() throws Exception {
        SnappiiApiClient client = SnappiiApiClient.getInstance();
        AppInfoResponse sync = client.executeSync(new GetAppInfoCommand.Builder(42).build());
        assertEquals(3, sync.getData().get("version").getAsInt());
        // execute returns a Single; toBlocking().value() waits for its one value.
        AppInfoResponse single = client.execute(new GetAppInfoCommand.Builder(42).setUserId(7).build()).toBlocking().value();
        assertEquals("1.0", single.getData().get("iTunesVersion").getAsString());

        // encrypted, with a compressed answer
        String kept = client.executeSync(new SendSubscriptionInfoCommand.SendSubscriptionInfoCommandBuilder("42", "7")
                .setSnappiiProductId("monthly").setDeviceType(2).setDeviceId("device-1").build()).getData();
        // getData here is the server's text answer.
        assertEquals("Subscription monthly of app 42 kept", kept);
        Map<String, String> received = server.server().received("sendSubscriptionInfo").get(0);
        // The command's fields reach the server as text, with compression set to "1".
        assertEquals("1", received.get("compression"));
        assertEquals("2", received.get("deviceType"));
        assertEquals("device-1", received.get("deviceId"));
        assertEquals(Collections.singletonList("monthly"), server.server().subscriptions(42, "7"));

        VerifyOAuthCommand verify = new VerifyOAuthCommand.Builder(server.server().getProcessorUrl())
                .setDataSourceId(3).setUserId(7).setDeviceId("device-1").build();
        // Data source 3 of the example app gives true.
        assertTrue(client.executeSync(verify).getData());
        // a web service whose settings name no OAuth mode needs no registration
        JsonObject other = ServerRule.exampleApp();
        // Giving the copy its own id, 43, keeps the added data source out of app 42.
        other.addProperty("appId", 43);
        other.getAsJsonObject("config").getAsJsonArray("dataSources")
                .add(JsonParser.parseString("{id: 9, name: 'Plain', type: 'webService', webSettings: {}}"));
        server.server().addApp(other.toString(), ServerRule.EXAMPLE_APP.getParentFile());
        assertFalse(client.executeSync(new VerifyOAuthCommand.Builder(server.server().getProcessorUrl())
                .setDataSourceId(9).setUserId(7).setDeviceId("device-1").build()).getData());
    }

    /**
     * Refusals by the server become a SnappiiApiException with the server's code. An HTTP error
     * page and a lost connection become a NetworkException with the status, or with 0 when no
     * status exists.
     */
    @Test
    public void refusalsAndAClosedPortBecomeExceptions() throws Exception {
        try {
            SnappiiApiClient.getInstance().executeSync(new GetAppInfoCommand.Builder(99).build());
            fail();
        } catch (SnappiiApiException e) {
            assertEquals(2, e.getSnappiiCode());
            assertEquals("Unknown app 99", e.getMessage());
        } catch (Exception e) {
            // Any other exception type fails with its description instead of passing.
            fail(String.valueOf(e));
        }
        try {
            // A user id that the server does not accept for app 42 is refused with code 3.
            SnappiiApiClient.getInstance().executeSync(new GetAppInfoCommand.Builder(42).setUserId(5).build());
            fail();
        } catch (SnappiiApiException e) {
            assertEquals(3, e.getSnappiiCode());
        } catch (Exception e) {
            fail(String.valueOf(e));
        }

        // a proxy's page is no error answer of the server
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send a chunked body of any length.
            exchange.sendResponseHeaders(502, 0);
            exchange.getResponseBody().write("<html><body>Bad gateway</body></html>".getBytes());
            exchange.close();
        });
        proxy.start();
        try {
            SnappiiApiClient.getInstance().executeSync(new VerifyOAuthCommand.Builder(
                    "http://127.0.0.1:" + proxy.getAddress().getPort() + "/processor").setDataSourceId(3).build());
            fail();
        } catch (NetworkException e) {
            // The 502 status is kept even though the body is HTML rather than a server answer.
            assertEquals(502, e.getCode());
        } catch (Exception e) {
            fail(String.valueOf(e));
        } finally {
            proxy.stop(0);
        }

        String processorUrl = server.server().getProcessorUrl();
        // Stopping the server leaves its address with nothing listening.
        server.server().stop();
        try {
            SnappiiApiClient.getInstance().executeSync(new VerifyOAuthCommand.Builder(processorUrl).setDataSourceId(3).build());
            fail();
        } catch (NetworkException e) {
            // With no HTTP answer at all, the code is 0.
            assertEquals(0, e.getCode());
        } catch (Exception e) {
            fail(String.valueOf(e));
        }
    }

    @Test
    public void aCompressedAnswerThatIsNotEncryptedIsRead() throws Exception {
        // a 4-byte length, which the app skips, then the gzipped answer
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(new byte[4]);
        // Closing the gzip stream writes its trailer before answer.size() is read for the header.
        try (GZIPOutputStream gzip = new GZIPOutputStream(answer)) {
            gzip.write("{\"result\": {\"value\": true}}".getBytes());
        }
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            // The body length is sent exactly, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(200, answer.size());
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        plain.start();
        try {
            // The anonymous subclass turns encryption off, so only the compression path runs.
            // setCompressed and setApiEndpoint configure it without a Builder.
            VerifyOAuthCommand verify = new VerifyOAuthCommand() {
                @Override
                public boolean isEncrypted() {
                    return false;
                }
            };
            verify.setCompressed(true);
            verify.setApiEndpoint("http://127.0.0.1:" + plain.getAddress().getPort() + "/processor");
            assertTrue(SnappiiApiClient.getInstance().executeSync(verify).getData());
        } finally {
            plain.stop(0);
        }
    }
}
