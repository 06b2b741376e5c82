/*
 * Walks through the app's start as a new user would meet it, under Robolectric with native
 * graphics. run builds the activity named by each intent, runs the services it queued, lets the
 * app settle, then prints the visible texts and saves a screenshot. It then follows the activity
 * that screen started, or presses the footer button when the screen started none, and stops when
 * no next activity comes. start does this twice in one test, so the second start runs in the same
 * application state the first left.
 */
package com.belvara.bijou;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvara.bijou.activities.InitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): does the host's part for a new user. It launches InitActivity as the launcher
 * would, runs the services and activities the app starts, lets the looper and background tasks run,
 * prints what each screen shows and writes a screenshot of each under target/start/. On onboarding
 * it presses "get started"; then it starts the app a second time.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {

    /**
     * Counts screens across both starts, so every screenshot file gets its own number and the
     * second start does not overwrite the first's files.
     */
    private int screen = 0;

    @Test
    public void start() throws Exception {
        run(new Intent(RuntimeEnvironment.getApplication(), InitActivity.class));
        System.out.println("== second start ==");
        run(new Intent(RuntimeEnvironment.getApplication(), InitActivity.class));
    }

    private void run(Intent intent) throws Exception {
        while (intent != null) {
            // The intent needs an explicit component, since the class is taken from its name.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume to visible, so its views
            // have a size to draw.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Queued services run before the screen is shown, so what they store is there when it
            // is read.
            runStartedServices();
            TestUtil.settle(4000);
            show(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The button is pressed only when the screen has not moved on by itself.
            if (next == null && activity.findViewById(R.id.footer_button) != null) {
                System.out.println("-- presses \"get started\"");
                activity.findViewById(R.id.footer_button).performClick();
                next = shadowOf(activity).getNextStartedActivity();
            }
            intent = next;
        }
    }

    private void runStartedServices() {
        Intent service;
        // Each call takes the next queued start, so services started while this loop runs are also
        // handled.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                // A service class that cannot be loaded is skipped.
                continue;
            }
            System.out.println("-- runs service " + type.getSimpleName());
            // Only IntentServices run: handleIntent calls onHandleIntent on this thread; other
            // services are just printed.
            if (android.app.IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), service).create().handleIntent();
            }
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== screen " + (++screen) + ": " + activity.getClass().getSimpleName());
        System.out.println(texts);
        File dir = new File("target/start");
        dir.mkdirs();
        File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png);
    }

    private void collectTexts(View view, StringBuilder texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("   \"").append(((TextView) view).getText()).append("\"\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
