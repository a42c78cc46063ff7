package com.drarovio.p2pcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user does: the real timers run, and the main looper is idled. */
final class Ui
{
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Lets real time pass while the main looper handles what the app's threads post. */
    static void pass(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        do
        {
            try { Thread.sleep(10); } catch (InterruptedException e) { }
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the activity that an intent names, shown and focused as the system does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent)
    {
        try
        {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
            started.add(c);
            shadowOf(Looper.getMainLooper()).idle();
            return c.windowFocusChanged(true);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass until the condition holds; fails after the timeout. */
    static void until(String what, long timeoutMs, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            pass(20);
        }
    }

    /** Destroys what a test left open, so that no camera session or search outlives it. */
    static void closeAll()
    {
        for (ActivityController<?> c : started)
        {
            if (!c.get().isDestroyed())
            {
                c.destroy();
            }
        }
        started.clear();
    }

    /** The launcher's intent for this app, from its manifest. */
    static Intent launcher()
    {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.drarovio.p2pcamera");
    }

    /**
     * The activity that the given one started last, started in turn; the given one is paused, as
     * the system does, and destroyed when it has finished.
     */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from)
    {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        if (intent == null)
        {
            throw new AssertionError("nothing was started");
        }
        from.pause();
        if (from.get().isFinishing())
        {
            from.stop().destroy();
        }
        return start(intent);
    }

    /** Closes a finished screen and brings back the one under it, as the system does. */
    static void back(ActivityController<?> from, ActivityController<?> to)
    {
        from.pause().stop().destroy();
        to.resume().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One touch event of a single finger on a view, at a point in its own coordinates. */
    static void touch(View v, int action, float x, float y)
    {
        v.dispatchTouchEvent(MotionEvent.obtain(0, System.currentTimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows that the list shows, in order. */
    static View[] rows(cam_list list)
    {
        ViewGroup layout = list.findViewById(R.id.cam_list_layout);
        View[] rows = new View[layout.getChildCount()];
        int n = 0;
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View row = layout.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE)
            {
                rows[n++] = row;
            }
        }
        View[] shown = new View[n];
        System.arraycopy(rows, 0, shown, 0, n);
        Arrays.sort(shown, (a, b) -> Float.compare(a.getY(), b.getY()));
        return shown;
    }

    static String text(View row, int id)
    {
        TextView t = row.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }
}
