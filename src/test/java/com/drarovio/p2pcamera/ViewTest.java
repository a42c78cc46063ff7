/*
 * Drives the live camera viewer through the app's own screens. Each test stores a camera, opens it
 * from the list, waits for live video and then acts as a user does. It checks views, preferences,
 * files, notifications and the commands that a recorder sees the session send. The helpers build
 * on each other: open stores and taps, live adds waiting for video and for the bars to rest, and
 * door is live with the first camera. The static list field keeps the last opened list so a test
 * can go back to it, and Ui.closeAll after each test destroys what is still open.
 */
package com.drarovio.p2pcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovio.audio.AudioPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The live viewer against the camera stand-in (stubs/monitor_api.c, cameras of stubs/cameras.txt). */
@RunWith(RobolectricTestRunner.class)
public class ViewTest
{
    /**
     * Set by open and accessPointConfig; the snapshot test reads it to return to the list once the
     * viewer has closed.
     */
    static ActivityController<cam_list> list;

    @After
    public void close()
    {
        Ui.closeAll();
    }

    /** Stores a camera in slot 0 and opens it from the list, as a user does. */
    static ActivityController<cam_view> open(String name, String id, String pass)
    {
        // Slot 0 becomes the list's first row, and the tests read its preferences under the names
        // cam_error_0 and cam_rotate_0.
        ListTest.store(0, name, id, pass);
        list = ListTest.openList();
        ListTest.tap(Ui.rows(list.get())[0]);
        // Ui.next pauses the list and destroys it only if it is finishing, so the list can still
        // be brought back with Ui.back.
        return Ui.next(list);
    }

    static boolean shown(cam_view v, int id)
    {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(cam_view v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void waitLive(cam_view v)
    {
        // Live means all three at once: the button bar and the status shown, and the snapshot
        // button enabled.
        Ui.until("live video", 8000, () -> shown(v, R.id.buttons) && shown(v, R.id.status) && v.findViewById(R.id.snapshot).isEnabled());
    }

    /** Waits until the bars stop sliding; the viewer ignores clicks while they slide. */
    static void settle(cam_view v)
    {
        // Reads the viewer's private animation state by reflection, where 0 counts as the bars
        // being at rest.
        Ui.until("the bars to rest", 3000, () -> ReflectionHelpers.<Integer>getField(v, "topBarAnimState") == 0);
    }

    /** Opens the camera and waits for live video with its controls. */
    static ActivityController<cam_view> live(String name, String id, String pass)
    {
        ActivityController<cam_view> c = open(name, id, pass);
        waitLive(c.get());
        settle(c.get());
        // A short pause after the bars rest lets any work they posted run before the test acts.
        Ui.pass(200);
        return c;
    }

    static cam_view door()
    {
        return live("Door", "DRV-100001", "door123").get();
    }

    static void back(cam_view v)
    {
        // Both halves of a back press are sent, as the system delivers them.
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static int frameColor(cam_view v) throws ReflectiveOperationException
    {
        // FrameBox keeps its current colour in a private field. The tests read it directly to
        // sample the colour over time.
        Field color = FrameBox.class.getDeclaredField("color");
        color.setAccessible(true);
        return (Integer) color.get(v.findViewById(R.id.box));
    }

    static void tap(View v)
    {
        // A down and an up at the same point, so the view sees a tap with no movement.
        Ui.touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        Ui.touch(v, MotionEvent.ACTION_UP, 100, 100);
    }

    static int icon(Button b)
    {
        // Index 0 of the compound drawables is the left one. The shadow tells which resource it
        // was made from, so the test can compare it with R.drawable.lock or R.drawable.unlock.
        return shadowOf(b.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void connectShowsLiveVideoWithCaptionStatusAndControls()
    {
        cam_view v = open("Front", "DRV-100001", "door123").get();
        // Before the connection the caption shows the name stored in the slot.
        assertEquals("Front", text(v, R.id.caption));
        waitLive(v);
        // Once live, the caption shows Door, a name the slot never held, so it comes from the
        // connection.
        assertEquals("Door", text(v, R.id.caption));
        assertTrue(shown(v, R.id.config));
        assertTrue(shown(v, R.id.video));
        View video = v.findViewById(R.id.video);
        // The video keeps a 1280 by 720 shape from its width. For example, a width of 1080 needs a
        // height of 720 * 1080 / 1280 = 607, with integer division dropping the .5.
        assertEquals(720 * video.getWidth() / 1280, video.getHeight());
        assertEquals(v.getString(R.string.config_status_login) + " : " + v.getString(R.string.config_status_login_2), text(v, R.id.status_login));
        assertEquals(v.getString(R.string.config_alarm_off), text(v, R.id.status_alarm));
    }

    @Test
    public void wrongPasswordShowsMessageFlagsSlotAndCloses()
    {
        cam_view v = open("Door", "DRV-100001", "wrong").get();
        Ui.until("message", 8000, () -> shown(v, R.id.message));
        assertEquals(v.getString(R.string.connect_pass_error), text(v, R.id.message));
        // A failed login flags the slot in preferences by setting cam_error_0 to 1.
        assertEquals(1, ListTest.prefs().getInt("cam_error_0", 0));
        // The message stays up at first, and the viewer then closes by itself within five seconds.
        assertFalse(v.isFinishing());
        Ui.until("close", 5000, v::isFinishing);
    }

    @Test
    public void unknownAndMalformedIdsShowTheirMessages()
    {
        // One ID has the right form but no camera behind it, and the other breaks the form. Each
        // must show its own text.
        String[][] cases = { { "DRV-999999", "Unknown camera ID" }, { "DRV_1!", "Malformed camera ID" } };
        for (String[] c : cases)
        {
            cam_view v = open("Door", c[0], "x").get();
            Ui.until("message", 8000, () -> shown(v, R.id.message));
            assertEquals(c[1], text(v, R.id.message));
            assertEquals(1, ListTest.prefs().getInt("cam_error_0", 0));
            // Closes this viewer and its list before the next case stores and opens slot 0 again.
            Ui.closeAll();
        }
    }

    static WifiInfo network(String ssid, String address) throws UnknownHostException
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // With a null address none is set, as for the home network, where the phone only reports
        // the SSID.
        if (address != null)
        {
            shadowOf(info).setInetAddress(InetAddress.getByName(address));
        }
        return info;
    }

    /**
     * Finds the access-point camera by Wi-Fi from the list, opens it, lets it join the camera's
     * network (the test gives the phone its address there) and accepts the offered configuration.
     */
    static cam_view accessPointConfig(WifiManager wifi, String... networks) throws Exception
    {
        List<ScanResult> scan = new java.util.ArrayList<>();
        for (String n : networks)
        {
            scan.add(ListTest.network(n));
        }
        // The list's search reads these scan results, and its first row is then tapped.
        shadowOf(wifi).setScanResults(scan);
        list = ListTest.openList();
        list.get().findViewById(R.id.search).performClick();
        Ui.pass(50);
        ListTest.tap(Ui.rows(list.get())[0]);
        cam_view v = Ui.<cam_view>next(list).get();
        // Joining shows in the Wi-Fi shadow as the last enabled network, with its SSID quoted as
        // WifiConfiguration stores it.
        Ui.until("joining", 3000, () -> shadowOf(wifi).getLastEnabledNetwork() != null);
        int joined = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"p2pcam_DRV-200001\"", shadowOf(wifi).getWifiConfiguration(joined).SSID);
        Ui.pass(300);
        // There is no session yet, because the phone has not reported being on the camera's
        // network.
        assertNull(v.session);
        // Now the phone reports the camera's network with an address in it, and only after this
        // may the session connect and offer the configuration.
        shadowOf(wifi).setConnectionInfo(network("p2pcam_DRV-200001", "192.168.250.100"));
        Ui.until("the offer", 8000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button accepts the offered configuration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.until("the config view", 8000, () -> v.configView != null && shown(v, R.id.config_cancel));
        return v;
    }

    static WifiManager homeWifi(int[] homeId) throws UnknownHostException
    {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        // HomeNet is saved and connected before the camera test starts, so the viewer has a
        // network to return to. Its ID goes out through homeId[0].
        homeId[0] = wifi.addNetwork(home);
        shadowOf(wifi).setConnectionInfo(network("HomeNet", null));
        return wifi;
    }

    @Test
    public void accessPointCameraJoinsItsNetworkConnectsOffersWifiConfigAndSwitchesBack() throws Exception
    {
        int[] homeId = new int[1];
        WifiManager wifi = homeWifi(homeId);
        cam_view v = accessPointConfig(wifi, "p2pcam_DRV-200001");
        // For this camera the configuration shows its Wi-Fi part and hides the general content.
        assertTrue(shown(v, R.id.config_wifi));
        assertFalse(shown(v, R.id.config_content));

        // The first back press closes only the configuration view.
        back(v);
        assertNull(v.configView);
        // The second back press leaves the viewer, which switches the phone back by enabling
        // HomeNet's saved ID.
        back(v);
        Ui.until("close", 3000, v::isFinishing);
        assertEquals(homeId[0], (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void lockArmsAndDisarmsFollowingTheCamera()
    {
        cam_view v = door();
        Button lock = v.findViewById(R.id.lock);
        assertEquals("Lock", lock.getText().toString());
        assertEquals(R.drawable.lock, icon(lock));
        lock.performClick();
        // The label changes only when the camera's state comes back, not at the click, so the test
        // waits for it.
        Ui.until("armed", 3000, () -> lock.getText().toString().equals("Unlock"));
        assertEquals(R.drawable.unlock, icon(lock));
        assertEquals(v.getString(R.string.config_alarm_on), text(v, R.id.status_alarm));
        lock.performClick();
        Ui.until("disarmed", 3000, () -> lock.getText().toString().equals("Lock"));
        assertEquals(R.drawable.lock, icon(lock));
        assertEquals(v.getString(R.string.config_alarm_off), text(v, R.id.status_alarm));
    }

    /** Android's media provider, the host's part: it records the files handed to the scanner. */
    public static class Media extends ContentProvider
    {
        /**
         * The app's threads write to this list while the test's wait loop reads it, hence a
         * copy-on-write list.
         */
        final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Bundle call(String method, String arg, Bundle extras)
        {
            // The scanner's request arrives through call, with the file's path as arg, and the
            // test compares that path with the saved file.
            scanned.add(arg);
            return new Bundle();
        }
    }

    @Test
    public void snapshotIsSavedScannedAndShownInList()
    {
        // Registers the provider under the media authority so that the app's scan requests reach
        // it.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        ActivityController<cam_view> viewer = live("Door", "DRV-100001", "door123");
        cam_view v = viewer.get();
        v.findViewById(R.id.snapshot).performClick();
        // Snapshots go to a folder under p2pcamera named after the camera's name and ID.
        File album = new File(Environment.getExternalStorageDirectory(), "p2pcamera/Door ( DRV-100001 )");
        Ui.until("the scan", 3000, () -> media.scanned.size() == 1);
        File[] shots = album.listFiles();
        assertEquals(1, shots.length);
        // The name is eight digits, an underscore and six digits, followed by " snapshot.jpg".
        assertTrue(shots[0].getName().matches("\\d{8}_\\d{6} snapshot\\.jpg"));
        assertEquals(shots[0].getAbsolutePath(), media.scanned.get(0));
        // A second copy, named after the camera ID in the app's files directory, is the one that
        // gives the list row its photo.
        assertTrue(new File(v.getFilesDir(), "DRV-100001.jpg").exists());

        v.findViewById(R.id.back).performClick();
        Ui.until("close", 3000, v::isFinishing);
        // The row's photo view is taken before going back. Afterwards its drawable must no longer
        // be the default photo resource.
        ImageView photo = Ui.rows(list.get())[0].findViewById(R.id.photo);
        Ui.back(viewer, list);
        assertNotEquals(R.drawable.photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rotateFlipsPictureAndIsStoredOnPause()
    {
        ActivityController<cam_view> c = live("Door", "DRV-100001", "door123");
        // Recorder.spy wraps the live session, so the test sees the session's calls as strings.
        Recorder api = Recorder.spy(c.get().session);
        c.get().findViewById(R.id.rotate).performClick();
        Ui.until("rotate 1", 3000, () -> api.calls.contains("rotate 1"));
        c.pause();
        // The rotation reaches cam_rotate_0 once the viewer pauses.
        assertEquals(1, ListTest.prefs().getInt("cam_rotate_0", 0));
    }

    @Test
    public void speakerPlaysAndHeldMicSendsCapture()
    {
        AtomicInteger played = new AtomicInteger();
        AtomicInteger captured = new AtomicInteger();
        // Counts every byte the viewer plays.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
            {
                captured.addAndGet(sizeInBytes);
                // The 40 ms sleep paces the capture like a microphone, instead of filling buffers
                // as fast as they are read.
                try { Thread.sleep(40); } catch (InterruptedException e) { }
                return sizeInBytes;
            }
        });
        cam_view v = door();
        Ui.until("sound", 3000, () -> played.get() > 0);
        View mic = v.findViewById(R.id.mic);
        Ui.touch(mic, MotionEvent.ACTION_DOWN, 5, 5);
        // At least 1280 captured bytes shows that capture is running while the mic is held.
        Ui.until("the microphone", 3000, () -> captured.get() >= 1280);
        Ui.pass(200);
        int before = played.get();
        Ui.pass(300);
        // While the mic is held, playback stops: no byte may be played in 300 ms.
        assertEquals(before, played.get());
        Ui.touch(mic, MotionEvent.ACTION_UP, 5, 5);
        // Releasing the mic must bring the sound back.
        Ui.until("sound again", 3000, () -> played.get() > before);
    }

    @Test
    public void playerTakesFrameWrittenAsItsThreadGoesToWait() throws Exception
    {
        AudioPlayer player = new AudioPlayer();
        byte[] frame = new byte[1280];
        // The play thread is private, so the test reaches it through reflection to see when it
        // blocks.
        Field field = AudioPlayer.class.getDeclaredField("thread");
        field.setAccessible(true);
        try
        {
            synchronized (player)
            {
                // the first write starts the play thread, which sees an empty slot and then waits
                // for the lock that this test holds
                player.write(5000, frame);
                Thread thread = (Thread) field.get(player);
                while (thread.getState() != Thread.State.BLOCKED) Thread.sleep(1);
                // The thread is blocked on the player's lock, which the test holds, and this write
                // fills the slot. It must be taken in full, 1280 bytes.
                assertEquals(1280, player.write(5000, frame));
            }
            long end = System.currentTimeMillis() + 2000;
            // A write returns 0 while the slot is still full. Once the thread plays the frame, a
            // write is taken again, and that must happen within two seconds.
            while (player.write(5000, frame) == 0)
            {
                assertTrue("the frame is never played", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
        finally
        {
            // Stops the play thread even when an assertion fails.
            player.stop(5000);
        }
    }

    @Test
    public void alarmBlinksRedSoundsUntilTouchSavesSnapshotsAndNotifiesInBackground() throws Exception
    {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Gives every sound a length of 1000 ms, so the shadow players can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each player the app creates, so the test can find the alarm sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<cam_view> c = live("Yard", "DRV-100003", "yard77");
        cam_view v = c.get();
        v.findViewById(R.id.lock).performClick();
        Ui.until("the alarm", 3000, () -> !players.isEmpty());
        ShadowMediaPlayer sound = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        java.util.Set<Integer> colors = new java.util.HashSet<>();
        // Samples the box colour 50 times, 20 ms apart, for about one second, to catch both blink
        // colours.
        for (int i = 0; i < 50; i++)
        {
            colors.add(frameColor(v));
            Ui.pass(20);
        }
        assertTrue(colors.contains(0xFFFF0000));
        assertTrue(colors.contains(0xFF444444));
        File alarms = new File(Environment.getExternalStorageDirectory(), "cam9007/Yard ( DRV-100003 )");
        // Alarm pictures go to a folder under cam9007 named like the snapshot folder, and each
        // name ends in " alarm.jpg".
        assertTrue(alarms.list()[0].endsWith(" alarm.jpg"));

        // A tap on the video stops the blinking at a fixed colour and ends the alarm sound.
        tap(v.findViewById(R.id.touch));
        assertEquals(0xFFFF8080, frameColor(v));
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());

        v.findViewById(R.id.lock).performClick();
        Ui.until("disarmed", 3000, () -> text(v, R.id.status_alarm).equals(v.getString(R.string.config_alarm_off)));
        NotificationManager notes = (NotificationManager) v.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the viewer is in front, no notification is posted.
        assertEquals(0, shadowOf(notes).size());
        v.findViewById(R.id.lock).performClick();
        // Arming again and pausing the viewer puts it in the background, where the alarm posts
        // exactly one notification.
        c.pause();
        Ui.until("the notification", 3000, () -> shadowOf(notes).size() == 1);
    }

    static MotionEvent fingers(int action, float x0, float y0, float x1, float y1)
    {
        MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        p[0].id = 0;
        p[1].id = 1;
        MotionEvent.PointerCoords[] xy = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        xy[0].x = x0;
        xy[0].y = y0;
        xy[1].x = x1;
        xy[1].y = y1;
        // An event with two pointers and no meta or button state, precision 1 on both axes, and
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, 2, p, xy, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void longDragMovesCameraPinchZoomsAndReleaseStops()
    {
        cam_view v = door();
        Recorder api = Recorder.spy(v.session);
        View touch = v.findViewById(R.id.touch);
        // Each drag covers a quarter of the view's width.
        int far = touch.getWidth() / 4;
        Ui.touch(touch, MotionEvent.ACTION_DOWN, 10, 50);
        Ui.touch(touch, MotionEvent.ACTION_MOVE, 10 + far, 50);
        Ui.touch(touch, MotionEvent.ACTION_UP, 10 + far, 50);
        // A rotate between the two identical drags changes which command the same drag sends.
        v.findViewById(R.id.rotate).performClick();
        Ui.touch(touch, MotionEvent.ACTION_DOWN, 10, 50);
        Ui.touch(touch, MotionEvent.ACTION_MOVE, 10 + far, 50);
        Ui.touch(touch, MotionEvent.ACTION_UP, 10 + far, 50);
        touch.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 100, 100, 110, 110));
        // The fingers move from about 14 apart (10 by 10) to about 486 apart (290 by 390), a pinch
        // outward.
        touch.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 10, 10, 300, 400));
        // Lifts the second pointer: index 1 is shifted into the pointer-index bits of the action.
        touch.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 300, 400));
        touch.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 10, 10, 300, 400));
        Ui.until("the moves", 3000, () -> api.matching("command f0").size() >= 6);
        Ui.pass(200);
        // The same drag sends 0e 10 before the rotate and 0f 10 after it. Each gesture's command
        // is followed by f0 01 when it ends.
        assertEquals(Arrays.asList("command f0 0e 10", "command f0 01", "command f0 0f 10", "command f0 01",
                "command f0 0b", "command f0 01"), api.matching("command f0"));
    }

    @Test
    public void landscapeSelectsChannelZeroHidesBarsAndTapBringsThemBack() throws ReflectiveOperationException
    {
        ActivityController<cam_view> c = live("Door", "DRV-100001", "door123");
        cam_view v = c.get();
        Recorder api = Recorder.spy(v.session);
        View top = v.findViewById(R.id.top);
        RuntimeEnvironment.setQualifiers("+land");
        // Switches the qualifiers to landscape and delivers the change to the running activity
        // rather than recreating it.
        c.configurationChange(v.getResources().getConfiguration());
        // Hidden means the top bar has slid above the screen, giving a negative top.
        Ui.until("bars hidden", 3000, () -> top.getTop() < 0);
        Ui.until("channel 0", 2000, () -> api.calls.contains("command 05 00"));
        tap(v.findViewById(R.id.touch));
        Ui.until("bars back", 2000, () -> top.getTop() == 0);
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange(v.getResources().getConfiguration());
        // Going back to portrait selects channel 1 again.
        Ui.until("channel 1", 3000, () -> api.calls.contains("command 05 01"));
    }

    @Test
    public void backButtonDisconnectsAndFinishesOnStop()
    {
        cam_view v = door();
        v.findViewById(R.id.back).performClick();
        // The back button starts the disconnect, and the activity finishes only afterwards, not at
        // the click itself.
        assertFalse(v.isFinishing());
        Ui.until("close", 3000, v::isFinishing);
    }

    static List<String> streamFlags(Recorder api)
    {
        List<String> flags = new java.util.ArrayList<>();
        for (String call : api.matching("command 0f"))
        {
            // substring(11) drops the 11 characters of "command 0f ", so "command 0f 06" gives
            // "06".
            flags.add(call.substring(11));
        }
        return flags;
    }

    @Test
    public void streamFlagsFollowTalkBackgroundAndReturn()
    {
        ActivityController<cam_view> c = live("Door", "DRV-100001", "door123");
        Recorder api = Recorder.spy(c.get().session);
        View mic = c.get().findViewById(R.id.mic);
        Ui.touch(mic, MotionEvent.ACTION_DOWN, 5, 5);
        Ui.pass(100);
        Ui.touch(mic, MotionEvent.ACTION_UP, 5, 5);
        Ui.pass(100);
        c.pause();
        Ui.pass(100);
        c.resume().windowFocusChanged(true);
        Ui.until("video again", 3000, () -> streamFlags(api).size() == 4);
        // One flag for each step, in order: mic down, mic up, pause, resume.
        assertEquals(Arrays.asList("06", "05", "00", "05"), streamFlags(api));
    }

    @Test
    public void alarmValuesDecodeFromOneByteOrFour()
    {
        List<Frame> frames = new CopyOnWriteArrayList<>();
        CameraSession session = new CameraSession();
        // A bare session with no viewer, which hands every frame to the list.
        session.init(RuntimeEnvironment.getApplication(), frames::add);
        try
        {
            // The first frame shows the session is running, so the alarms later arrive as frames 1
            // and 2.
            Ui.until("the service", 3000, () -> !frames.isEmpty());
            Recorder api = Recorder.spy(session);
            api.reports.add(new byte[] { (byte) 0x81, 5 });
            // The second report's four bytes are read low byte first, giving 0x10 + 0x27 * 256 =
            // 10000.
            api.reports.add(new byte[] { (byte) 0x81, 0x10, 0x27, 0, 0 });
            api.post_notify(35);
            Ui.until("two alarms", 3000, () -> frames.size() == 3);
            assertEquals(21, frames.get(1).kind);
            assertEquals(5, frames.get(1).index);
            assertEquals(10000, frames.get(2).index);
        }
        finally
        {
            // Released in finally, so the session ends even when an assertion fails.
            session.release();
        }
    }
}
