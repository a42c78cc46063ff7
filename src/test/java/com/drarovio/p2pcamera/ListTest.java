/*
 * Drives the camera list screen under Robolectric, from the splash to rows built from the
 * "cam_list" preferences, and checks how adding, editing, removing, dragging, searching and scan
 * lines change both the shown rows and the stored slots. Each test seeds preferences and photo
 * files before opening the list, because the list reads them as it opens. The tests read
 * renumbered, reordered or scanned slots from the preferences only after list.pause().
 */
package com.drarovio.p2pcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.LanCameras;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListTest
{
    /**
     * Runs after every test and passes cleanup of the screens that test opened to Ui.closeAll.
     */
    @After
    public void close()
    {
        Ui.closeAll();
    }

    /**
     * Opens the private preference file that the list reads its slots from, so a test can seed
     * slots before opening the list and read them back afterwards.
     */
    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cam_list", Context.MODE_PRIVATE);
    }

    /**
     * Writes the slot's three keys, each suffixed with the slot number, and commits at once so the
     * list sees them when it opens. A null value removes that key, as
     * SharedPreferences.Editor.putString does, so store(1, null, "XYZ", null) leaves slot 1
     * holding only an id.
     */
    static void store(int slot, String name, String id, String pass)
    {
        prefs().edit().putString("cam_name_" + slot, name).putString("cam_id_" + slot, id)
                .putString("cam_pass_" + slot, pass).commit();
    }

    /**
     * Writes an 8 by 8 JPEG named after the camera id into the app's files directory, using
     * javax.imageio because the test runs on the plain JVM.
     */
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
        Ui.touch(splash.get().findViewById(R.id.face), MotionEvent.ACTION_UP, 1, 1);
        return Ui.next(splash);
    }

    /**
     * Slot 1 has no name, so its name view reads null. Slot 0's row shows its own photo instead of
     * the R.drawable.photo default. OLD.jpg matches no stored id, so it is deleted when the list
     * opens.
     */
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

    /** Taps a row as a user does: down and up on it within the long-press time. */
    static void tap(View row)
    {
        View touch = row.findViewById(R.id.touch);
        Ui.touch(touch, MotionEvent.ACTION_DOWN, 10, 10);
        Ui.touch(touch, MotionEvent.ACTION_UP, 10, 10);
    }

    static void type(Activity screen, int id, String text)
    {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Add opens the editor on the first slot after the used ones: "1" while only slot 0 is filled,
     * then "2". Saving with an id stores all three fields in that slot. Saving with only a
     * password writes nothing to slot 2 and adds no row.
     */
    @Test
    public void addStoresTypedCameraAndEmptySaveClearsSlot()
    {
        store(0, "Door", "ABC", null);
        ActivityController<cam_list> list = openList();
        list.get().findViewById(R.id.add).performClick();
        ActivityController<cam_edit> edit = Ui.next(list);
        assertEquals("1", edit.getIntent().getStringExtra("cam_n"));
        type(edit.get(), R.id.camera_name, "Garden");
        type(edit.get(), R.id.camera_id, "XYZ");
        type(edit.get(), R.id.camera_pass, "pw");
        edit.get().findViewById(R.id.save).performClick();
        assertTrue(edit.get().isFinishing());
        Ui.back(edit, list);
        View[] rows = Ui.rows(list.get());
        assertEquals(2, rows.length);
        assertEquals("Garden", Ui.text(rows[1], R.id.name));
        assertEquals("( XYZ )", Ui.text(rows[1], R.id.camid));
        assertEquals("pw", prefs().getString("cam_pass_1", null));

        list.get().findViewById(R.id.add).performClick();
        edit = Ui.next(list);
        assertEquals("2", edit.getIntent().getStringExtra("cam_n"));
        type(edit.get(), R.id.camera_pass, "only a password");
        edit.get().findViewById(R.id.save).performClick();
        Ui.back(edit, list);
        assertEquals(2, Ui.rows(list.get()).length);
        assertFalse(prefs().contains("cam_pass_2"));
    }

    /**
     * A tap on a stored row starts cam_view. Setting cam_error_0 while the list is paused makes
     * the list, once it is resumed and focused, open the editor for slot 0 with the stored name,
     * id and password filled in.
     */
    @Test
    public void failedConnectOpensEditorWhosePhotoCanBeDeleted() throws IOException
    {
        store(0, "Door", "ABC", "pw");
        // Rotation 1 for slot 0 lets the end of the test check that saving a different id resets
        // it to 0.
        prefs().edit().putInt("cam_rotate_0", 1).commit();
        File preview = photo("ABC");
        ActivityController<cam_list> list = openList();
        tap(Ui.rows(list.get())[0]);
        assertEquals(cam_view.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        list.pause();
        prefs().edit().putInt("cam_error_0", 1).commit();
        list.resume().windowFocusChanged(true);
        Ui.pass(1200);
        ActivityController<cam_edit> edit = Ui.next(list);
        assertEquals("0", edit.getIntent().getStringExtra("cam_n"));
        assertEquals("Door", ((EditText) edit.get().findViewById(R.id.camera_name)).getText().toString());
        assertEquals("ABC", ((EditText) edit.get().findViewById(R.id.camera_id)).getText().toString());
        assertEquals("pw", ((EditText) edit.get().findViewById(R.id.camera_pass)).getText().toString());
        assertEquals(View.VISIBLE, edit.get().findViewById(R.id.photo).getVisibility());
        // Delete in the editor removes the slot's preview file, hides the photo view and clears
        // cam_error_0.
        edit.get().findViewById(R.id.delete).performClick();
        assertFalse(preview.exists());
        assertEquals(View.GONE, edit.get().findViewById(R.id.photo).getVisibility());
        assertFalse(prefs().contains("cam_error_0"));
        // another camera in the slot starts unrotated
        type(edit.get(), R.id.camera_id, "ABD");
        edit.get().findViewById(R.id.save).performClick();
        assertEquals(0, prefs().getInt("cam_rotate_0", 0));
    }

    /**
     * Remove slides the row's panel left. Deleting row B then moves C up. After pause, C's id,
     * password and rotation are stored under slot 1 and every slot 2 key is gone, so C drops one
     * slot number along with its extra keys.
     */
    @Test
    public void removeSlidesRowOutAndStoresListRenumbered()
    {
        store(0, "A", "ID-A", null);
        store(1, "B", "ID-B", null);
        store(2, "C", "ID-C", "pc");
        prefs().edit().putInt("cam_rotate_2", 1).commit();
        ActivityController<cam_list> list = openList();
        View row = Ui.rows(list.get())[1];
        View panel = row.findViewById(R.id.panel);
        row.findViewById(R.id.remove).performClick();
        Ui.pass(1400);
        // A left edge below zero shows that the panel has slid out.
        assertTrue(panel.getLeft() < 0);
        row.findViewById(R.id.delete).performClick();
        Ui.pass(800);
        View[] rows = Ui.rows(list.get());
        assertEquals(2, rows.length);
        assertEquals("C", Ui.text(rows[1], R.id.name));
        list.pause();
        assertEquals("ID-C", prefs().getString("cam_id_1", null));
        assertEquals("pc", prefs().getString("cam_pass_1", null));
        assertEquals(1, prefs().getInt("cam_rotate_1", 0));
        assertFalse(prefs().contains("cam_id_2"));
        assertFalse(prefs().contains("cam_rotate_2"));
    }

    /**
     * Rows 1 and 2 are both slid open. Deleting row 1 must leave all three remaining rows closed
     * with their buttons visible, including the former row 2, now at index 1. A tap on that row
     * must open the viewer for slot 1.
     */
    @Test
    public void deletingOneOfTwoOpenRowsLeavesEveryRowClosedAndTappable()
    {
        store(0, "A", "ID-A", null);
        store(1, "B", "ID-B", null);
        store(2, "C", "ID-C", null);
        store(3, "D", "ID-D", null);
        ActivityController<cam_list> list = openList();
        View[] rows = Ui.rows(list.get());
        rows[1].findViewById(R.id.remove).performClick();
        rows[2].findViewById(R.id.remove).performClick();
        Ui.pass(1400);
        rows[1].findViewById(R.id.delete).performClick();
        Ui.pass(800);
        rows = Ui.rows(list.get());
        assertEquals(3, rows.length);
        for (View row : rows)
        {
            assertEquals(0, row.findViewById(R.id.panel).getLeft());
            assertEquals(View.VISIBLE, row.findViewById(R.id.buttons).getVisibility());
        }
        tap(rows[1]);
        Intent viewer = shadowOf(list.get()).getNextStartedActivity();
        assertNotNull(viewer);
        assertEquals("1", viewer.getStringExtra("cam_n"));
    }

    /**
     * Holding a row shows its frame view. Moving two row heights down puts A after B and C, and on
     * pause slot 0 holds B while slot 2 holds A. The up event reports y 10, yet the order still
     * follows the move.
     */
    @Test
    public void longPressDragMovesRowAndStoresNewOrder()
    {
        store(0, "A", "ID-A", null);
        store(1, "B", "ID-B", null);
        store(2, "C", "ID-C", null);
        ActivityController<cam_list> list = openList();
        View row = Ui.rows(list.get())[0];
        View touch = row.findViewById(R.id.touch);
        int height = row.getHeight();
        Ui.pass(1000);
        Ui.touch(touch, MotionEvent.ACTION_DOWN, 10, 10);
        Ui.pass(400);
        assertEquals(View.VISIBLE, row.findViewById(R.id.frame).getVisibility());
        // 10 + 2 * height places the finger two rows below the press point. With rows 100 high,
        // for example, it goes from y 10 to y 210, past both B and C.
        Ui.touch(touch, MotionEvent.ACTION_MOVE, 10, 10 + 2 * height);
        Ui.touch(touch, MotionEvent.ACTION_UP, 10, 10);
        View[] rows = Ui.rows(list.get());
        assertEquals("B", Ui.text(rows[0], R.id.name));
        assertEquals("C", Ui.text(rows[1], R.id.name));
        assertEquals("A", Ui.text(rows[2], R.id.name));
        list.pause();
        assertEquals("ID-B", prefs().getString("cam_id_0", null));
        assertEquals("ID-A", prefs().getString("cam_id_2", null));
    }

    /**
     * LanCameras answers the search on the local network. The list shows the SearchFinish toast at
     * once and holds four rows after Ui.pass(3000). Slot 0 was stored as "Old name" with
     * DRV-100002 and now shows "Garden"; Door with DRV-100001 and Hall are added. The finally
     * block closes the stub even when an assertion fails.
     */
    @Test
    public void searchOnLanAddsAnsweringCamerasAndRenamesKnownOne() throws IOException
    {
        LanCameras lan = LanCameras.start();
        try
        {
            store(0, "Old name", "DRV-100002", null);
            ActivityController<cam_list> list = openList();
            list.get().findViewById(R.id.search).performClick();
            assertEquals(list.get().getString(R.string.SearchFinish), ShadowToast.getTextOfLatestToast());
            Ui.pass(3000);
            View[] rows = Ui.rows(list.get());
            assertEquals(4, rows.length);
            assertEquals("Garden", Ui.text(rows[0], R.id.name));
            assertEquals("Door", Ui.text(rows[1], R.id.name));
            assertEquals("( DRV-100001 )", Ui.text(rows[1], R.id.camid));
            assertEquals("Hall", Ui.text(rows[3], R.id.name));
        }
        finally
        {
            lan.close();
        }
    }

    /**
     * Builds a scan result that carries only a network name.
     */
    static ScanResult network(String ssid)
    {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    /**
     * Of five networks, only the three that have a camera prefix followed by a non-empty rest
     * become rows, and that rest is the camera id: p2pcam_AAA-1 gives "( AAA-1 )", while "home"
     * and a bare "p2pcam_" give nothing. Results are read after the scan-results broadcast that
     * follows the search click. Ids found this way show in opaque red (0xffff0000).
     */
    @Test
    public void searchByWifiAddsCameraNetworksOnly()
    {
        ActivityController<cam_list> list = openList();
        WifiManager wifi = (WifiManager) list.get().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(network("home"), network("p2pcam_AAA-1"),
                network("cam9000_BBB-2"), network("wipc_CCC-3"), network("p2pcam_")));
        list.get().findViewById(R.id.search).performClick();
        list.get().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Ui.pass(100);
        View[] rows = Ui.rows(list.get());
        assertEquals(3, rows.length);
        assertEquals("( AAA-1 )", Ui.text(rows[0], R.id.camid));
        assertEquals("( BBB-2 )", Ui.text(rows[1], R.id.camid));
        assertEquals("( CCC-3 )", Ui.text(rows[2], R.id.camid));
        assertEquals(0xffff0000, ((TextView) rows[0].findViewById(R.id.camid)).getCurrentTextColor());
    }

    /**
     * Slot 1 is empty between slots 0 and 2, so rows[1] stands for it. A tap on a stored row opens
     * the viewer without cam_ssid, and a tap on the empty row opens the editor. Once a scan line
     * naming a p2pcam_ network fills slot 1, the same tap opens the viewer with that network in
     * cam_ssid.
     */
    @Test
    public void tapOpensViewerForUsedRowAndEditorForEmptyOne()
    {
        store(0, "Door", "ABC", null);
        store(2, "Gate", "GHI", null);
        ActivityController<cam_list> list = openList();
        View[] rows = Ui.rows(list.get());
        tap(rows[0]);
        Intent viewer = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(cam_view.class.getName(), viewer.getComponent().getClassName());
        assertEquals("0", viewer.getStringExtra("cam_n"));
        assertNull(viewer.getStringExtra("cam_ssid"));
        // Before each further tap the list goes through pause, resume and window focus, as it does
        // on returning from a started screen.
        list.pause().resume().windowFocusChanged(true);
        tap(rows[1]);
        Intent editor = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(cam_edit.class.getName(), editor.getComponent().getClassName());
        assertEquals("1", editor.getStringExtra("cam_n"));
        list.pause().resume().windowFocusChanged(true);
        cam_list.deliverScanLine(list.get(), "0.0.0.0 WIF-1 p2pcam_WIF-1");
        tap(rows[1]);
        viewer = shadowOf(list.get()).getNextStartedActivity();
        assertEquals("1", viewer.getStringExtra("cam_n"));
        assertEquals("p2pcam_WIF-1", viewer.getStringExtra("cam_ssid"));
    }

    /**
     * Reads the ip of one entry in the list's private cameras array through reflection.
     */
    static String address(cam_list list, int slot) throws ReflectiveOperationException
    {
        Field cameras = cam_list.class.getDeclaredField("cameras");
        cameras.setAccessible(true);
        return ((AccountInfo[]) cameras.get(list))[slot].ip;
    }

    /**
     * A scan line is an address, an id and a name, where the name is the rest of the line with its
     * spaces, as in "Front door". A known id takes the line's name and address. An unknown id
     * fills the first free slot, here 1, and shows light grey (0xffc0c0c0). A line with only an
     * address adds nothing.
     */
    @Test
    public void scanLinesUpdateKnownFillFirstFreeAndDropShortOnes() throws ReflectiveOperationException
    {
        store(0, "Door", "ABC", null);
        store(2, "Gate", "GHI", null);
        ActivityController<cam_list> list = openList();
        cam_list.deliverScanLine(list.get(), "127.0.0.1 ABC Front door");
        cam_list.deliverScanLine(list.get(), "127.0.0.1");
        cam_list.deliverScanLine(list.get(), "127.0.0.1 NEW-1 Shed");
        View[] rows = Ui.rows(list.get());
        assertEquals(3, rows.length);
        assertEquals("Front door", Ui.text(rows[0], R.id.name));
        assertEquals("127.0.0.1", address(list.get(), 0));
        assertEquals("Shed", Ui.text(rows[1], R.id.name));
        assertEquals(0xffc0c0c0, ((TextView) rows[1].findViewById(R.id.camid)).getCurrentTextColor());

        // The GHI line naming network p2pcam_GHI sets no address until the phone's connection info
        // reports that SSID. After that, slot 2 gets the address asserted below and its id turns
        // red.
        cam_list.deliverScanLine(list.get(), "0.0.0.0 GHI p2pcam_GHI");
        assertNull(address(list.get(), 2));
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("p2pcam_GHI");
        shadowOf((WifiManager) list.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        cam_list.deliverScanLine(list.get(), "0.0.0.0 GHI p2pcam_GHI");
        assertEquals("192.168.250.1", address(list.get(), 2));
        assertEquals(0xffff0000, ((TextView) rows[2].findViewById(R.id.camid)).getCurrentTextColor());
        // On pause, the updated name and the new slot's id reach the preferences.
        list.pause();
        assertEquals("Front door", prefs().getString("cam_name_0", null));
        assertEquals("NEW-1", prefs().getString("cam_id_1", null));
    }
}
