package com.drarovio.p2pcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ListTest
{
    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cam_list", Context.MODE_PRIVATE);
    }

    static void store(int slot, String name, String id, String pass)
    {
        prefs().edit().putString("cam_name_" + slot, name).putString("cam_id_" + slot, id)
                .putString("cam_pass_" + slot, pass).commit();
    }

    static File photo(String id) throws IOException
    {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), id + ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** From the launcher, past the splash, to the camera list. */
    static ActivityController<cam_list> openList()
    {
        ActivityController<face> splash = Ui.start(Ui.launcher());
        splash.get().findViewById(R.id.face).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        return Ui.next(splash);
    }

    @Test
    public void storedSlotsShownAsRowsAndOrphanPhotoDeleted() throws IOException
    {
        store(0, "Door", "ABC", "pw");
        store(1, null, "XYZ", null);
        File kept = photo("ABC");
        File orphan = photo("OLD");
        cam_list list = openList().get();
        View[] rows = Ui.rows(list);
        assertEquals(2, rows.length);
        assertEquals("Door", Ui.text(rows[0], R.id.name));
        assertEquals("( ABC )", Ui.text(rows[0], R.id.camid));
        assertNull(Ui.text(rows[1], R.id.name));
        assertEquals("( XYZ )", Ui.text(rows[1], R.id.camid));
        ImageView own = rows[0].findViewById(R.id.photo);
        ImageView none = rows[1].findViewById(R.id.photo);
        assertNotEquals(R.drawable.photo, shadowOf(own.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.photo, shadowOf(none.getDrawable()).getCreatedFromResId());
        assertTrue(kept.exists());
        assertFalse(orphan.exists());
    }
}
