package com.belvara.bijou;

import android.app.Application;
import android.support.v4.util.ArrayMap;

import com.belvara.bijou.crashreporting.network.ClientApiDefinitions;
import com.belvara.bijou.crashreporting.network.Urls;
import com.belvara.bijou.crashreporting.network.requests.SlackMessageWrapper;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.Product;
import com.belvara.bijou.utils.Logger;
import com.facebook.FacebookSdk;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The application: sets up the Facebook SDK, reports crashes to the Slack webhook and logs the
 * analytics the screens record. Analytics only: the callers write and send Actions themselves.
 */
public class BijouApp extends Application {

    private static final String TAG = "BijouApp";

    /**
     * How long a crashing process waits for the crash report to be posted.
     */
    private static final long CRASH_REPORT_TIMEOUT_SECONDS = 5;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);
        installCrashReporter();
    }

    public void recordScreen(String screen) {
        record("screen: " + screen);
    }

    public void recordEvent(String event) {
        record("event: " + event);
    }

    public void recordSwipeMetricsForProduct(Product product, ActionType actionType, String screen, ArrayMap<String, String> metaData) {
        StringBuilder sb = new StringBuilder("swipe: ");
        sb.append(actionType.getValue());
        sb.append(" product=").append(product.getId());
        sb.append(" screen=").append(screen);
        if (metaData != null && !metaData.isEmpty()) {
            sb.append(" meta=").append(metaData.toString());
        }
        record(sb.toString());
    }

    public void recordSwipeMetricsForProducts(ArrayList<Product> products, ActionType actionType, String screen, ArrayMap<String, String> metaData) {
        for (Product product : products) {
            recordSwipeMetricsForProduct(product, actionType, screen, metaData);
        }
    }

    /**
     * Logs an entry, e.g. "screen: Bag", "event: Buy Now", "swipe: rightSwipe product=p1 screen=Home Screen".
     */
    private void record(String entry) {
        Logger.i(TAG, "analytics " + entry);
    }

    /**
     * Posts every uncaught exception to the crash webhook, then hands it on to the handler that
     * was installed before.
     */
    private void installCrashReporter() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A new application object (e.g. one per test) must not chain onto an older reporter, or
        // each crash would be posted once per application ever created.
        if (previous instanceof CrashReporter) {
            previous = ((CrashReporter) previous).previousHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(previous));
    }

    private class CrashReporter implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler previousHandler;

        CrashReporter(Thread.UncaughtExceptionHandler previousHandler) {
            this.previousHandler = previousHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                sendCrashReport(thread, throwable);
            } catch (Throwable reportFailure) {
                Logger.e(TAG, "crash report not sent: " + reportFailure);
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }

    /**
     * Retrofit 1 delivers its callback through the callback executor, by default the main thread,
     * which may be the crashing thread. So the callback runs on the request thread and this waits
     * for it: the process is about to end.
     */
    private void sendCrashReport(Thread thread, Throwable throwable) throws InterruptedException {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        String text = "Crash in " + getPackageName() + " on thread \"" + thread.getName() + "\":\n" + stackTrace;

        Executor directExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        Executor requestExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                Thread requestThread = new Thread(command, "CrashReport");
                requestThread.setDaemon(true);
                requestThread.start();
            }
        };

        ClientApiDefinitions api = new RestAdapter.Builder()
                .setEndpoint(Urls.SLACK_ENDPOINT)
                .setExecutors(requestExecutor, directExecutor)
                .build()
                .create(ClientApiDefinitions.class);

        final CountDownLatch sent = new CountDownLatch(1);
        api.sendCrash(new SlackMessageWrapper(text), new Callback<String>() {
            @Override
            public void success(String body, Response response) {
                Logger.i(TAG, "crash report sent: " + response.getStatus());
                sent.countDown();
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.e(TAG, "crash report failed: " + error);
                sent.countDown();
            }
        });
        if (!sent.await(CRASH_REPORT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            Logger.w(TAG, "crash report timed out");
        }
    }
}
