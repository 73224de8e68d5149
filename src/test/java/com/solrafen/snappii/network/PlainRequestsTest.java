/*
 * Sends raw GetRequest and PostRequest tasks through the app's HTTP client to the test server. It
 * checks what the server recorded and what reached the handler, then round-trips a file through
 * upload and FileDownloader. Each task is run to its end by finish, which must be called before
 * reading the Answer the task was given.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.Files;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class PlainRequestsTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final OkHttpClient client = HttpClientFactory.createHttpClient();

    /**
     * Keeps the result or error the async call handed over, so the test can read it after finish.
     * A field stays null if its callback never ran.
     */
    static class Answer implements AsyncHandler<String> {
        String result;
        Exception error;

        @Override
        public void onSuccess(String result) {
            this.result = result;
        }

        @Override
        public void onError(Exception e) {
            this.error = e;
        }
    }

    /**
     * get blocks until the background work is done. Idling the main looper then runs any callback
     * the task posted there before the Answer is read.
     */
    private static void finish(android.os.AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void getAndPostReachTheServerAndHandTheHandlerTheAnswer() throws Exception {
        Answer got = new Answer();
        finish(new GetRequest(client, server.server().getProcessorUrl(),
                new RequestParams().put("command", "getAppInfo").put("appId", 42), got).execute());
        // The answer is JSON whose info object holds version 3 for app 42.
        assertEquals(3, JsonParser.parseString(got.result).getAsJsonObject().getAsJsonObject("info").get("version").getAsInt());

        Answer posted = new Answer();
        finish(new PostRequest(client, "r1", server.server().getProcessorUrl(),
                new RequestParams().put("command", "startOAuth").put("dataSourceId", 3).put("userId", 7),
                ApiResponseHandler.bypass(), posted).execute());
        assertTrue(posted.result, posted.result.contains(server.server().getUrl() + "/oauth/authorize?token="));
        // Parameters arrive as text, so the integer 3 is recorded as "3".
        assertEquals("3", server.server().received("startOAuth").get(0).get("dataSourceId"));

        Answer refused = new Answer();
        // The server refuses an unknown command. The handler gets a SnappiiApiException carrying
        // code 1 and the server's message, and no result.
        finish(new PostRequest(client, "r2", server.server().getProcessorUrl(),
                new RequestParams().put("command", "fly"), ApiResponseHandler.bypass(), refused).execute());
        assertNull(refused.result);
        assertEquals(1, ((SnappiiApiException) refused.error).getSnappiiCode());
        assertEquals("Unknown command fly", refused.error.getMessage());
    }

    @Test
    public void aFileIsUploadedAndDownloadedAgain() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.txt");
        Files.write("pixels", photo, StandardCharsets.UTF_8);
        Answer uploaded = new Answer();
        // A request holding a File is sent with the file attached; the server answers with the URL
        // where it stored the file.
        finish(new PostRequest(client, "r3", server.server().getUrl() + "/upload",
                new RequestParams().put("file", photo).put("note", "front"), ApiResponseHandler.bypass(), uploaded).execute());
        String url = JsonParser.parseString(uploaded.result).getAsJsonObject().get("result").getAsString();
        assertEquals(server.server().getUrl() + "/files/1/photo.txt", url);
        // a file sent with a command keeps its name among the command's fields
        finish(new PostRequest(client, "r4", server.server().getProcessorUrl(), new RequestParams().put("command", "getAppInfo")
                .put("appId", 42).put("file", photo), ApiResponseHandler.bypass(), new Answer()).execute());
        assertEquals("photo.txt", server.server().received("getAppInfo").get(0).get("file"));

        File downloaded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "again.txt");
        // Downloading the stored URL gives back the uploaded bytes. The second download into the
        // same file replaces its content, so the file then starts with the manual's text.
        FileDownloader.download(url, downloaded);
        assertEquals("pixels", Files.toString(downloaded, StandardCharsets.UTF_8));
        FileDownloader.download(server.server().getUrl() + "/files/manual.txt", downloaded);
        assertTrue(Files.toString(downloaded, StandardCharsets.UTF_8).startsWith("Field Notes"));

        try {
            // A missing file throws NetworkException with the HTTP status. fail() runs only if
            // nothing is thrown, and its AssertionError is not caught here.
            FileDownloader.download(server.server().getUrl() + "/files/missing.pdf", downloaded);
            fail();
        } catch (NetworkException e) {
            assertEquals(404, e.getCode());
        }
    }
}
