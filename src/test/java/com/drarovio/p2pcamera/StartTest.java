/*
 * Checks the launcher screen in Robolectric. It starts the camera list after about two seconds, or
 * at once when a touch on it is released. Opened from the list with an "about" extra, it closes by
 * itself and starts nothing.
 */
package com.drarovio.p2pcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @After
    public void close()
    {
        // Destroys every activity that Ui started, so that no screen or timer left by one test
        // runs on into the next.
        Ui.closeAll();
    }

    @Test
    public void splashOpensListAfterTwoSeconds()
    {
        face splash = Ui.<face>start(Ui.launcher()).get();
        // At one second the splash must still be up. After 1.5 seconds more, past the two-second
        // mark, it must have finished.
        Ui.pass(1000);
        assertFalse(splash.isFinishing());
        Ui.pass(1500);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(cam_list.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashMovesOnAtTouchRelease()
    {
        ActivityController<face> splash = Ui.start(Ui.launcher());
        // Only the release is sent, with no down before it, which is enough to move on.
        Ui.touch(splash.get().findViewById(R.id.face), MotionEvent.ACTION_UP, 1, 1);
        assertTrue(splash.get().isFinishing());
        assertNotNull(Ui.<cam_list>next(splash).get());
    }

    @Test
    public void aboutClosesByItselfWithoutNewList()
    {
        ActivityController<face> splash = Ui.start(Ui.launcher());
        Ui.touch(splash.get().findViewById(R.id.face), MotionEvent.ACTION_UP, 1, 1);
        ActivityController<cam_list> list = Ui.next(splash);
        list.get().findViewById(R.id.about).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list marks the screen it starts with the "about" extra set to "1", which is what
        // keeps that screen from opening a new list.
        assertEquals("1", intent.getStringExtra("about"));
        face about = Ui.<face>start(intent).get();
        Ui.pass(2500);
        assertTrue(about.isFinishing());
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
