/*
 * Covers crash reporting in two ways. The first test installs a recording default handler and
 * reruns the application's onCreate, then crashes a thread. It expects a logged report with status
 * 200 and the same throwable passed to the recording handler. The second builds a Retrofit adapter
 * around an in-process client and captures the MIME type of the crash request body.
 */
package com.belvara.bijou.system;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.BijouApp;
import com.belvara.bijou.crashreporting.network.ClientApiDefinitions;
import com.belvara.bijou.crashreporting.network.Urls;
import com.belvara.bijou.crashreporting.network.requests.SlackMessageWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Crash report: an uncaught exception is posted to the crash webhook, then handed to the handler that was there before. */
public class CrashReportTest extends AppTestBase {

    @Test
    public void uncaughtExceptionIsPostedThenHandedOn() throws Exception {
        // The default handler is shared by the whole JVM, so it is saved here and put back in
        // finally to keep the handlers installed here out of later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        try {
            // The platform's handler is in place when the application starts.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
            ((BijouApp) RuntimeEnvironment.getApplication()).onCreate();

            // The nanoTime suffix gives the message a value no other run shares.
            final IllegalStateException crash = new IllegalStateException("crash report test " + System.nanoTime());
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            // The timed join keeps a stuck handler from hanging the test.
            crashing.join(20000);

            // The recording handler must have been called exactly once, with the very throwable
            // the thread threw.
            assertEquals(1, handedOn.size());
            assertEquals(crash, handedOn.get(0));
            boolean sent = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BijouApp")) {
                // The app logs the HTTP status of the report; "200" means the webhook call
                // succeeded.
                sent |= item.msg.equals("crash report sent: 200");
            }
            assertTrue(ShadowLog.getLogsForTag("BijouApp").toString(), sent);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void crashReportIsPostedAsJson() {
        final List<String> types = new ArrayList<>();
        // Both executors run work inline and the client answers 200 at once, so sendCrash finishes
        // before the assertion with no threads or network.
        new RestAdapter.Builder().setEndpoint(Urls.SLACK_ENDPOINT).setExecutors(Runnable::run, Runnable::run)
                .setClient(request -> {
                    // Records the MIME type of each request body; this is the only thing the test
                    // checks.
                    types.add(request.getBody().mimeType());
                    return new Response(request.getUrl(), 200, "OK", new ArrayList<Header>(), new TypedString("ok"));
                }).build().create(ClientApiDefinitions.class).sendCrash(new SlackMessageWrapper("crash"), new Callback<String>() {
                    @Override
                    public void success(String body, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
        // Exactly one request was made, and its body was JSON.
        assertEquals(Collections.singletonList("application/json"), types);
    }
}
