/*
 * Opens live viewers through ViewTest helpers and exercises playback, alarm search and the
 * settings view, waiting on view state with Ui.until instead of fixed sleeps. Recorder.spy is
 * installed only after the screen under test is open, so the recorded calls are those caused by
 * the clicks that follow. Some tests skip the UI and feed answers straight to parseCommand or
 * handlePacket to see how each answer changes the view.
 */
package com.drarovio.p2pcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/** Playback and the camera's settings in the viewer, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * Passes cleanup of the screens opened in each test to Ui.closeAll.
     */
    @After
    public void close()
    {
        Ui.closeAll();
    }

    static boolean checked(cam_view v, int id)
    {
        return ((CompoundButton) v.findViewById(id)).isChecked();
    }

    /** Clicks once the bars have stopped sliding, since the viewer ignores clicks while they slide. */
    static void click(cam_view v, int id)
    {
        ViewTest.settle(v);
        v.findViewById(id).performClick();
        Ui.pass(100);
    }

    /** Opens the time picker, sets the given time and presses OK. */
    static void playFrom(cam_view v, Calendar t)
    {
        // Calendar values go to the pickers unconverted, so the month picker receives the
        // zero-based Calendar.MONTH.
        click(v, R.id.playback);
        Ui.pass(500);
        ((NumberPicker) v.findViewById(R.id.date_month)).setValue(t.get(Calendar.MONTH));
        ((NumberPicker) v.findViewById(R.id.date_mday)).setValue(t.get(Calendar.DATE));
        ((NumberPicker) v.findViewById(R.id.time_hour)).setValue(t.get(Calendar.HOUR_OF_DAY));
        ((NumberPicker) v.findViewById(R.id.time_min)).setValue(t.get(Calendar.MINUTE));
        ((NumberPicker) v.findViewById(R.id.time_sec)).setValue(t.get(Calendar.SECOND));
        click(v, R.id.select_time_ok);
    }

    /**
     * Returns a Calendar set the given number of seconds before now; ago(3600) is one hour back.
     */
    static Calendar ago(int seconds)
    {
        Calendar t = Calendar.getInstance();
        t.add(Calendar.SECOND, -seconds);
        return t;
    }

    /**
     * Counts the return as finished only when the live buttons show and snapshot is enabled again,
     * within 5000.
     */
    static void backToLive(cam_view v)
    {
        ViewTest.back(v);
        Ui.until("live video", 5000, () -> ViewTest.shown(v, R.id.buttons) && v.findViewById(R.id.snapshot).isEnabled());
        Ui.pass(300);
    }

    /**
     * Runs playback three ways. A start two days ahead finds no data. A start one hour back plays
     * from that exact second, advances under fast, and holds still through pause and a snapshot.
     * An alarm search finds nothing until the lock is armed, and then lands within a second of the
     * arming time.
     */
    @Test
    public void playbackFindsRecordingsSearchesAlarmsAndReturnsToLive()
    {
        // Registers ViewTest.Media under the "media" authority, so the snapshot's file path ends
        // up in media.scanned.
        ViewTest.Media media = Robolectric.setupContentProvider(ViewTest.Media.class, "media");
        cam_view v = ViewTest.live("Garden", "DRV-100002", "garden9").get();
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DATE, 2);
        playFrom(v, future);
        Ui.until("no data", 3000, () -> ViewTest.shown(v, R.id.message));
        assertEquals(v.getString(R.string.no_data_found), ViewTest.text(v, R.id.message));
        assertEquals(v.getString(R.string.playback_caption), ViewTest.text(v, R.id.caption));
        ViewTest.back(v);
        Ui.until("live video", 5000, () -> ViewTest.shown(v, R.id.buttons));
        Ui.pass(300);

        Calendar start = ago(3600);
        playFrom(v, start);
        Ui.until("playing", 3000, () -> ViewTest.shown(v, R.id.ftime) && v.findViewById(R.id.pb_pause).isEnabled());
        assertEquals(ByteTimeUtil.formatShortTime(start.getTimeInMillis()), ViewTest.text(v, R.id.ftime));
        Ui.pass(300);
        click(v, R.id.pb_fast);
        // Fast play shows as the displayed time moving away from the start time.
        Ui.until("fast", 3000, () -> !ViewTest.text(v, R.id.ftime).equals(ByteTimeUtil.formatShortTime(start.getTimeInMillis())));
        click(v, R.id.pb_pause);
        assertTrue(v.findViewById(R.id.pb_play).isEnabled());
        Ui.pass(300);
        String paused = ViewTest.text(v, R.id.ftime);
        click(v, R.id.pb_snapshot);
        Ui.until("the snapshot", 3000, () -> media.scanned.size() == 1);
        String name = new File(media.scanned.get(0)).getName();
        // The shown time, with dashes and colons dropped and spaces turned to underscores, must
        // equal the eleven characters of the snapshot's name that follow its first four.
        assertEquals(paused.replace("-", "").replace(":", "").replace(" ", "_"), name.substring(4, 15));
        Ui.pass(300);
        // Taking the snapshot must not move the paused time.
        assertEquals(paused, ViewTest.text(v, R.id.ftime));

        click(v, R.id.pb_alarm);
        Ui.until("no alarm", 3000, () -> ViewTest.shown(v, R.id.message));
        assertEquals(v.getString(R.string.no_alarm_found), ViewTest.text(v, R.id.message));
        backToLive(v);
        assertEquals("Garden", ViewTest.text(v, R.id.caption));

        // Arming shows as the lock label turning to "Unlock". The time is taken right after that,
        // so the alarm found later can be compared with it.
        click(v, R.id.lock);
        Ui.until("armed", 3000, () -> ViewTest.text(v, R.id.lock).equals("Unlock"));
        long armed = System.currentTimeMillis();
        playFrom(v, ago(3600));
        Ui.until("playing", 3000, () -> v.findViewById(R.id.pb_alarm).isEnabled());
        Ui.pass(300);
        click(v, R.id.pb_alarm);
        Ui.until("the alarm found", 3000, () -> v.findViewById(R.id.pb_pause).isEnabled());
        String found = ViewTest.text(v, R.id.ftime);
        // One second either side of armed is accepted, since the arming time is read after the
        // label changes and the two need not fall in the same second.
        assertTrue(found.equals(ByteTimeUtil.formatShortTime(armed)) || found.equals(ByteTimeUtil.formatShortTime(armed - 1000))
                || found.equals(ByteTimeUtil.formatShortTime(armed + 1000)));
        Ui.until("playing on from the alarm", 3000, () -> !ViewTest.text(v, R.id.ftime).equals(found));
        click(v, R.id.lock);
        backToLive(v);
        click(v, R.id.lock);
    }

    /** Opens the config view and waits for the camera's answers to end. */
    static void openConfig(cam_view v)
    {
        click(v, R.id.config);
        Ui.until("the settings", 3000, () -> v.configView != null && ViewTest.shown(v, R.id.config_cancel));
    }

    /**
     * The recorder is installed after the view has been read, so only the save is recorded.
     * Changing motion detect, recording on alarm and the name sends exactly three commands, in
     * that order, and the caption takes the new name at once. Reopening shows the saved values,
     * which the test then sets back and saves.
     */
    @Test
    public void settingsAreReadSavedOnlyWhenChangedAndCancelled()
    {
        cam_view v = ViewTest.live("Hall", "DRV-100004", "hall44").get();
        openConfig(v);
        assertTrue(ViewTest.shown(v, R.id.config_content));
        assertFalse(ViewTest.shown(v, R.id.config_wifi));
        assertFalse(checked(v, R.id.config_alarm_motion_detect));
        assertFalse(checked(v, R.id.config_alarm_voice));
        assertTrue(checked(v, R.id.config_recording_on_alarm));
        assertTrue(checked(v, R.id.config_recording_quality_0));
        assertTrue(checked(v, R.id.config_recording_quality_1));
        assertEquals(v.getString(R.string.config_media_status_2), ViewTest.text(v, R.id.config_recording_status));
        assertEquals("30 G", ViewTest.text(v, R.id.config_recording_space));
        assertEquals(25, ((ProgressBar) v.findViewById(R.id.config_recording_usage)).getProgress());
        assertEquals("", ViewTest.text(v, R.id.config_master_pass));
        assertEquals("Hall", ViewTest.text(v, R.id.config_advanced_name));
        // Only the first 13 characters of the formatted times are compared, so the rest may differ
        // between the camera's clock and the test's.
        assertEquals(ByteTimeUtil.formatDateTime(System.currentTimeMillis()).substring(0, 13), ViewTest.text(v, R.id.config_advanced_time).substring(0, 13));
        assertTrue(checked(v, R.id.config_advanced_lampfreq_50));

        Recorder api = Recorder.spy(v.session);
        ((CompoundButton) v.findViewById(R.id.config_alarm_motion_detect)).setChecked(true);
        ((CompoundButton) v.findViewById(R.id.config_recording_on_alarm)).setChecked(false);
        ((EditText) v.findViewById(R.id.config_advanced_name)).setText("Hall two");
        click(v, R.id.config_save);
        assertEquals("Hall two", ViewTest.text(v, R.id.caption));
        assertEquals(3, api.calls.size());
        assertEquals("command 80 54 3c", api.calls.get(0));
        assertEquals("command 80 61 01", api.calls.get(1));
        // Only the leading bytes of the third command are checked.
        assertTrue(api.calls.get(2).startsWith("command 80 32 48 61 6c 6c 20"));
        // Save hides the settings content, and configView is cleared only by the cancel that
        // follows.
        assertFalse(ViewTest.shown(v, R.id.config_content));
        click(v, R.id.config_cancel);
        assertNull(v.configView);
        Ui.until("live video", 5000, () -> v.findViewById(R.id.snapshot).isEnabled());

        openConfig(v);
        assertTrue(checked(v, R.id.config_alarm_motion_detect));
        assertFalse(checked(v, R.id.config_recording_on_alarm));
        assertEquals("Hall two", ViewTest.text(v, R.id.config_advanced_name));
        ((CompoundButton) v.findViewById(R.id.config_alarm_motion_detect)).setChecked(false);
        ((CompoundButton) v.findViewById(R.id.config_recording_on_alarm)).setChecked(true);
        ((EditText) v.findViewById(R.id.config_advanced_name)).setText("Hall");
        click(v, R.id.config_save);
        click(v, R.id.config_cancel);
        Ui.until("live video", 5000, () -> v.findViewById(R.id.snapshot).isEnabled());
        openConfig(v);
        assertFalse(checked(v, R.id.config_alarm_motion_detect));
        assertTrue(checked(v, R.id.config_recording_on_alarm));
        ViewTest.back(v);
        assertNull(v.configView);
    }

    /**
     * Counts the rows in the settings' user list.
     */
    static int users(cam_view v)
    {
        return ((LinearLayout) v.findViewById(R.id.config_pass_items)).getChildCount();
    }

    /**
     * Format disables its button and shows the formatting label until the view is reopened. Time
     * adjust sends a command and updates the camera time shown. The users added and removed and
     * the network picked from the camera's scan are all applied by one save, which closes config.
     * Reopening shows one user, bob, and clearing the list and saving leaves none.
     */
    @Test
    public void formatClockUsersAndCameraWifiScan()
    {
        cam_view v = ViewTest.live("Hall", "DRV-100004", "hall44").get();
        openConfig(v);
        Recorder api = Recorder.spy(v.session);
        click(v, R.id.config_recording_format);
        Ui.until("formatting", 3000, () -> ViewTest.text(v, R.id.config_recording_format).equals(v.getString(R.string.config_recording_formating)));
        assertFalse(v.findViewById(R.id.config_recording_format).isEnabled());

        click(v, R.id.config_advanced_time_adjust);
        // "command" is 7 characters and each byte adds 3, so a length of 25 means six bytes: the
        // checked 80 and 35 plus four more.
        assertTrue(api.calls.stream().anyMatch(c -> c.startsWith("command 80 35 ") && c.length() == 25));
        Ui.pass(300);
        // Fifteen characters are compared here, two more than when the view first opened, because
        // the camera clock has just been set.
        assertEquals(ByteTimeUtil.formatDateTime(System.currentTimeMillis()).substring(0, 15), ViewTest.text(v, R.id.config_advanced_time).substring(0, 15));

        ((EditText) v.findViewById(R.id.config_pass_new)).setText("alice");
        click(v, R.id.config_pass_add);
        ((EditText) v.findViewById(R.id.config_pass_new)).setText("bob");
        click(v, R.id.config_pass_add);
        assertEquals(2, users(v));
        ((LinearLayout) v.findViewById(R.id.config_pass_items)).getChildAt(0).findViewById(R.id.config_pass_del).performClick();
        assertEquals(1, users(v));

        click(v, R.id.config_wifi_ssid_scan);
        Ui.until("the camera's networks", 3000, () -> !ViewTest.shown(v, R.id.config_wifi_ssid_scan_waiting));
        LinearLayout networks = v.findViewById(R.id.config_wifi_ssid_list);
        // The camera's scan lists two networks. Clicking the second, Office, puts it in the SSID
        // field.
        assertEquals(2, networks.getChildCount());
        Button office = networks.getChildAt(1).findViewById(R.id.ssid);
        assertEquals("Office", office.getText().toString());
        office.performClick();
        assertEquals("Office", ViewTest.text(v, R.id.config_wifi_ssid));

        click(v, R.id.config_save);
        assertNull(v.configView);
        Ui.pass(300);
        openConfig(v);
        assertEquals(v.getString(R.string.config_recording_format), ViewTest.text(v, R.id.config_recording_format));
        assertEquals(1, users(v));
        assertEquals("bob", ((TextView) ((LinearLayout) v.findViewById(R.id.config_pass_items)).getChildAt(0)
                .findViewById(R.id.config_pass_txt)).getText().toString());
        click(v, R.id.config_pass_clear);
        click(v, R.id.config_save);
        Ui.pass(300);
        openConfig(v);
        assertEquals(0, users(v));
    }

    /**
     * Opens config through ViewTest.accessPointConfig for p2pcam_DRV-200001 with HomeNet and
     * Neighbour, and the scan lists those two networks. Picking the second and saving with a
     * password shows the reboot toast and sends two commands. The live buttons then disappear and
     * return within 16000.
     */
    @Test
    public void accessPointCameraPicksPhoneNetworkSavesAndRebootsThenReconnects() throws Exception
    {
        WifiManager wifi = ViewTest.homeWifi(new int[1]);
        cam_view v = ViewTest.accessPointConfig(wifi, "p2pcam_DRV-200001", "HomeNet", "Neighbour");
        Recorder api = Recorder.spy(v.session);
        click(v, R.id.config_wifi_ssid_scan);
        Ui.until("the phone's networks", 3000, () -> !ViewTest.shown(v, R.id.config_wifi_ssid_scan_waiting));
        LinearLayout networks = v.findViewById(R.id.config_wifi_ssid_list);
        assertEquals(2, networks.getChildCount());
        networks.getChildAt(1).findViewById(R.id.ssid).performClick();
        assertEquals("Neighbour", ViewTest.text(v, R.id.config_wifi_ssid));
        ((EditText) v.findViewById(R.id.config_wifi_pass)).setText("pw");
        click(v, R.id.config_save);
        assertEquals(v.getString(R.string.reboot_message), ShadowToast.getTextOfLatestToast());
        // Each command is matched as a whole string, which fixes its bytes, while contains leaves
        // the order between the two commands free.
        assertTrue(api.calls.contains("command 80 21 4e 65 69 67 68 62 6f 75 72 3b 70 77"));
        assertTrue(api.calls.contains("command 80 f0 f0"));
        Ui.until("the reboot", 3000, () -> !ViewTest.shown(v, R.id.buttons));
        assertNull(v.configView);
        Ui.until("the reconnect", 16000, () -> ViewTest.shown(v, R.id.buttons) && v.findViewById(R.id.snapshot).isEnabled());
    }

    /**
     * Hands the text's bytes, in the default charset, to parseCommand along with their full
     * length.
     */
    static void answer(cam_view v, String text)
    {
        byte[] b = text.getBytes();
        v.parseCommand(b, b.length);
    }

    /**
     * Returns the last recorded playback start, or null before there is one, which Ui.until polls
     * for.
     */
    static String startSent(Recorder api)
    {
        List<String> starts = api.matching("data playback start");
        return starts.isEmpty() ? null : starts.get(starts.size() - 1);
    }

    /**
     * Version answers with quality 0 and then quality 7 make the next playback start end in
     * quality:0. After an answer with quality 1, the next start ends in quality:1. The calls are
     * cleared before that second start so that startSent finds it and not the earlier one.
     */
    @Test
    public void versionQualitiesChooseThePlaybackChannel()
    {
        cam_view v = ViewTest.door();
        Recorder api = Recorder.spy(v.session);
        answer(v, "playback version quality:0");
        answer(v, "playback version quality:7");
        playFrom(v, ago(3600));
        Ui.until("the start", 2000, () -> startSent(api) != null);
        assertTrue(startSent(api).endsWith(" quality:0"));
        Ui.until("playing", 3000, () -> v.findViewById(R.id.pb_pause).isEnabled());
        backToLive(v);
        answer(v, "playback version quality:1");
        api.calls.clear();
        playFrom(v, ago(3600));
        Ui.until("the start", 2000, () -> startSent(api) != null);
        assertTrue(startSent(api).endsWith(" quality:1"));
    }

    /**
     * Narrows each int to a byte, so values above 127 such as 0x80 wrap to negative bytes, then
     * passes the whole array to handlePacket.
     */
    static void packet(cam_view v, int... bytes)
    {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) bytes[i];
        }
        v.handlePacket(b, b.length);
    }

    /**
     * A save with no changes closes config without sending any command that starts with 80. After
     * that, storage answers are fed in directly. Each five-byte 109 answer sets the status text,
     * and a 110 answer sets space and usage. A four-byte 109 answer leaves the status as it was.
     */
    @Test
    public void unchangedSaveSendsNothingAndStorageAnswersShowTheirState()
    {
        cam_view v = ViewTest.live("Hall", "DRV-100004", "hall44").get();
        openConfig(v);
        Recorder api = Recorder.spy(v.session);
        click(v, R.id.config_save);
        assertNull(v.configView);
        assertFalse(api.calls.stream().anyMatch(c -> c.startsWith("command 80")));

        openConfig(v);
        packet(v, 0x80, 109, 2, 1, 0);
        assertEquals(v.getString(R.string.config_media_status_2_readonly), ViewTest.text(v, R.id.config_recording_status));
        // This answer also disables format and shows its formatting label.
        packet(v, 0x80, 109, 3, 0, 1);
        assertEquals(v.getString(R.string.config_media_status_3), ViewTest.text(v, R.id.config_recording_status));
        assertFalse(v.findViewById(R.id.config_recording_format).isEnabled());
        assertEquals(v.getString(R.string.config_recording_formating), ViewTest.text(v, R.id.config_recording_format));
        packet(v, 0x80, 110, 0x00, 0x08, 0, 0, 7, 0, 0, 0);
        assertEquals("2 G", ViewTest.text(v, R.id.config_recording_space));
        assertEquals(7, ((ProgressBar) v.findViewById(R.id.config_recording_usage)).getProgress());
        packet(v, 0x80, 109, 1, 0);
        assertEquals(v.getString(R.string.config_media_status_3), ViewTest.text(v, R.id.config_recording_status));
        // The answer whose third byte is 1 shows config_media_status_1 and hides space, usage and
        // the format button.
        packet(v, 0x80, 109, 1, 0, 0);
        assertEquals(v.getString(R.string.config_media_status_1), ViewTest.text(v, R.id.config_recording_status));
        assertFalse(ViewTest.shown(v, R.id.config_recording_space));
        assertFalse(ViewTest.shown(v, R.id.config_recording_usage));
        assertFalse(ViewTest.shown(v, R.id.config_recording_format));
    }
}
