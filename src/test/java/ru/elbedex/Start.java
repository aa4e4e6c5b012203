/*
 * Runs the whole app under Robolectric the way a device would, one activity at a time, and prints
 * the final screen. The loop starts from the launcher intent. It builds each activity the app
 * starts and lets the main looper run briefly through StubSites.await so background results can
 * land. After each pass it rebuilds a text snapshot of the view tree. It stops only when no
 * activity is pending and the snapshot has stayed the same for two seconds.
 */
package ru.elbedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: the stub sites, then the app under Robolectric as Android starts it. It
 * launches the manifest's launcher activity, starts each activity that the app asks for, and once
 * the screen has settled prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubSites.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Activity> shown = null;
        String screen = "";
        long settled = 0;
        // settled starts at 0, so the first pass runs only because the launcher intent is pending.
        // If the manifest has no launcher, the loop never runs and an empty screen is printed.
        while (next != null || System.currentTimeMillis() < settled) {
            if (next != null) {
                // The previous activity is torn down only if it called finish(). Activities that
                // stay open are left alive underneath the new one, as on a device.
                if (shown != null && shown.get().isFinishing()) shown.pause().stop().destroy();
                Class<?> activity = Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity((Class<Activity>) activity, next).setup();
            }
            // With a condition that is always true, this only runs the main looper for 10 ms once,
            // so posted callbacks and finished background loads reach the views.
            StubSites.await(() -> true);
            // Each call takes one queued start, so an activity that starts two others is handled
            // over two passes.
            next = shadowOf(app).getNextStartedActivity();
            StringBuilder now = new StringBuilder("== " + shown.get().getClass().getName());
            describe(shown.get().getWindow().getDecorView(), false, now);
            // A new activity or changed text restarts the quiet window. For example, a change at
            // t=1000 ms keeps the loop going until 3000 ms unless something changes again.
            if (next != null || !now.toString().equals(screen)) {
                screen = now.toString();
                settled = System.currentTimeMillis() + 2000;
            }
        }
        System.out.println(screen);
    }

    /** Appends the text of each shown view, and of each row of a list or grid. */
    private static void describe(View view, boolean row, StringBuilder out) {
        // Rows made by an adapter are not attached to the window, so isShown() is false for them;
        // the row flag bypasses that check.
        if (!row && !view.isShown()) return;
        String prefix = row ? " | " : "\n" + view.getClass().getSimpleName() + ": ";
        // An empty TextView or Button adds nothing, because a TextView is not a ViewGroup and none
        // of the later branches applies.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(prefix).append(((TextView) view).getText());
        } else if (view instanceof RatingBar) {
            out.append(prefix).append("★ ").append(((RatingBar) view).getRating());
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                out.append("\n  ").append(view.getClass().getSimpleName()).append(" row ").append(i + 1);
                describe(adapter.getView(i, null, (ViewGroup) view), true, out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), row, out);
            }
        }
    }
}
