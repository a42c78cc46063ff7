/*
 * Shows one camera's live video and recorded playback, and edits the camera's settings, all
 * through a CameraSession that reports back by calling onFrame. A periodic tick runs the
 * connection state machine (wait for the phone's Wi-Fi, open the session, connect, retry after a
 * timeout, then close and finish), slides the top and bottom bars, and flashes the alarm frame.
 * onFrame and handlePacket turn session events, binary answers and "playback ..." text replies
 * into UI state. onClick and onTouch turn user input into binary commands, text playback commands
 * and camera moves. The integer fields screenState, streamState, playbackMode, touchState and
 * topBarAnimState are shared by all of these, and each value selects a branch, so a change to one
 * path means checking every method that tests them.
 */
package com.drarovio.p2pcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own media scanner client, as the click and touch listener for every button and the
 * video overlay, and as FrameListener for session events, so onClick and onTouch dispatch on which
 * view they were given. Every binary command built here starts with byte -128 followed by a
 * one-byte command code, and answers are told apart by the code in byte 1; text replies are
 * matched by the words after "playback ".
 */
public class cam_view extends Activity
        implements MediaScannerConnection.MediaScannerConnectionClient, View.OnClickListener, View.OnTouchListener, FrameListener {
    // seconds between 1970-01-01 and 2000-01-01, the camera's time base
    private static final long epochOffset = 946684800;

    /**
     * Absolute layout holding everything; the picker and config overlays are inflated into it and
     * added or removed at runtime, and every position is a pixel x and y computed from
     * screenWidth, screenHeight and barHeight.
     */
    private AbsoluteLayout rootLayout;

    private EditText wifiSsidInput;
    private EditText wifiPassInput;
    private View wifiPanel;
    /**
     * Rows of the camera's user password list, one per password, each holding a config_pass_txt
     * text and a config_pass_del button; the -5 answer and sendConfigChanges both serialize it as
     * "##" plus each text followed by ';'.
     */
    private LinearLayout passItems;
    private EditText newPassInput;
    private EditText masterPassInput;
    private EditText advancedNameInput;
    private TextView advancedTimeText;
    private Button advancedTimeAdjustButton;
    private RadioButton lampFreq50;
    private RadioButton lampFreq60;


    /**
     * Connected in onCreate and disconnected in onDestroy; snapshots are refused until it reports
     * connected, and finished snapshot or recording files are passed to scanFile so they are added
     * to the media store.
     */
    private MediaScannerConnection mediaScanner;
    Handler uiHandler;
    /**
     * Created in onResume only when null and cancelled only in onDestroy, so its task keeps
     * running while the screen is paused.
     */
    private Timer refreshTimer;

    private Button wifiScanButton;
    private LinearLayout wifiList;
    private ImageView wifiScanWaiting;
    /**
     * Turns once every 2000 ms around its own centre, without end; the connecting icon and the
     * Wi-Fi scan spinner share this one instance.
     */
    private RotateAnimation spinAnimation;

    /**
     * Non-null only while the alarm sound is looping; updateAlarmSound creates, starts, stops and
     * releases it.
     */
    private MediaPlayer alarmPlayer;

    WifiManager wifiManager;

    private Button passAddButton;
    private Button passClearButton;
    private Button wifiClearButton;

    private LinearLayout wifiListPanel;
    /**
     * Taken from the intent extra cam_ssid; while it is set, the connect step of tick starts a
     * phone Wi-Fi scan instead of opening a session, and the connecting spinner shows. onCreate
     * clears it when there is no WifiManager.
     */
    String startSsid;
    /**
     * The phone's network before connectWifi switched away from it, in the form getSSID returns.
     * tick switches back to it when the screen closes, and while it is set and no session exists
     * the connect step waits for the camera network address.
     */
    String previousSsid;

    private Button configCancelButton;
    private Button configSaveButton;

    private Switch motionSwitch;
    private Switch voiceSwitch;
    private View recordingPanel;
    private TextView recordingStatusText;
    private Switch recordOnAlarmSwitch;
    private CheckBox quality0Box;
    private CheckBox quality1Box;
    private TextView recordingSpaceText;
    private ProgressBar recordingUsageBar;
    private Button recordingFormatButton;

    /**
     * Snapshot of the config widgets taken when the -5 answer arrives; sendConfigChanges compares
     * the widgets against these fields and sends only the ones that differ.
     */
    private int motionDetectInitial;
    private int voiceInitial;
    private int recordOnAlarmInitial;
    private int qualityInitial;
    /**
     * The string snapshots start with "##" because sendConfigChanges builds the same form, encodes
     * it as UTF-8 and overwrites those two one-byte characters with the -128 marker and the
     * command code. The equality test is done on the strings before that overwrite.
     */
    private String wifiInitial;
    private String passInitial;
    private String masterPassInitial;
    private String advancedNameInitial;
    private int lampFreqInitial;

    /**
     * Cleared by requestConfig and set only by the 109 answer (wifiEnabled likewise by the 33
     * answer). A camera that never answers those keeps its recording and Wi-Fi panels hidden, and
     * their settings are never sent.
     */
    private int recordingEnabled;
    private int wifiEnabled;
    /**
     * 0 until the first phone Wi-Fi scan registers wifiScanReceiver, then 2. startWifiScan
     * registers only while it is 0, and onDestroy unregisters only when it is nonzero, so the
     * receiver is registered at most once.
     */
    int wifiScanState;

    private AccountInfo settings;
    private ViewScanReceiver wifiScanReceiver;

    CameraSession session;
    /**
     * Parsed from the string extra cam_n. It is the suffix of every preference key (cam_name_,
     * cam_id_, cam_pass_, cam_rotate_, cam_error_) and is put back into the alarm notification's
     * intent.
     */
    private int cameraIndex;
    /**
     * 0 means connect at the next tick that reaches the connect step. Otherwise it holds the time
     * of the last non-fatal disconnect, and tick retries once 12 s have passed in the foreground
     * or 120 s otherwise.
     */
    private long connectStart;
    /**
     * Time of the last channel or playback-quality choice; tick changes channel after a rotation
     * only when more than 1000 ms have passed since it.
     */
    private long lastQualityTime;
    /**
     * Video channel in use, chosen as landscape ^ 1: 1 in portrait (landscape 0) and 0 in
     * landscape (landscape 1).
     */
    private int qualityCurrent;
    /**
     * Set to 1 when the camera answers the -16 query with any byte 2 but -1, and reset to 0 on
     * connect (kind 17) and on disconnect (kind 18). It gates the config button, the status panel
     * and the control button bar.
     */
    private int hasConfig;
    /**
     * Set on a fatal disconnect (codes 411, 451 and 610). About 3 s later tick requests close, and
     * while it is nonzero saveSettings writes nothing.
     */
    private long errorTime;

    /**
     * 1 after onFrame kind 1; 0 after kind 2 or when a new session is made. The connect step of
     * tick calls session.connect only while it is 1.
     */
    private int connectState;
    private int screenWidth;
    private int screenHeight;
    /**
     * 0 while in the foreground with streaming allowed. 1 before the first layout and after
     * onPause; alarms then post a notification. 2 after a pause before any connect started. 3 once
     * close is requested. 4 after finish. onFrame handles only kind 18 once this is above 1.
     */
    int screenState;
    private int landscape;
    /**
     * Set by onConfigurationChanged on a real orientation change and by onWindowFocusChanged on
     * focus gain. The next tick lays out the views, clears this flag and does nothing else in that
     * call.
     */
    private int orientationChanged;
    /**
     * How much of the top bar is on screen, from 0 (hidden above the screen) to barHeight (fully
     * shown). The button bar moves twice this distance and the playback bar five quarters of it,
     * so all the bars slide together.
     */
    private int topBarOffset;
    /**
     * Height of the top bar as laid out, read in layoutViews. Nearly every size and position
     * derives from it, so it is 0 until the first layout.
     */
    private int barHeight;
    /**
     * 0 idle, 1 sliding the bars out of view, 2 sliding them in. tick moves topBarOffset one step
     * per call, and onClick and onTouch ignore input while this is nonzero.
     */
    private int topBarAnimState;
    private int videoTop;
    private int videoHeight;
    /**
     * Video dimensions packed as width in the high 16 bits and height in the low 16 bits, as
     * reported by kind 19.
     */
    private int videoSize;

    private View topBar;
    private Button backButton;
    private TextView captionView;

    private View configHintBar;
    private Button configButton;
    private SurfaceView videoView;
    private FrameBox frameBox;
    private View touchOverlay;
    private TextView playbackTimeText;

    private TextView messageText;
    private ImageView connectingIcon;

    private View buttonBar;

    private Button lockButton;
    private Button snapshotButton;
    private Button micButton;
    private Button rotateButton;
    private Button playbackButton;

    private TextView loginStatusText;
    private TextView alarmStatusText;
    private View statusPanel;
    /**
     * Last alarm byte from an 80 answer; the lock button sends 0 when it is 1 and 1 for any other
     * value, then asks again.
     */
    private int lockState;

    private View playbackButtonBar;
    private Button pbSnapshotButton;
    private Button pbPlayButton;
    private Button pbAlarmButton;
    private Button pbFastButton;
    private Button pbPauseButton;

    /**
     * 0 idle or disconnected, 1 waiting to connect, 2 connect requested, 3 connected without a
     * live picture (stream stopped, config open or playback pending), 4 picture showing after kind
     * 20. requestClose and tick treat values below 2 as the session being down.
     */
    private int streamState;
    /**
     * Bit mask from the kind 17 index: bit 0x0001 selects stream flags 5 instead of 4 for live
     * video, and bit 0x0002 enables the mic button.
     */
    private int capabilities;
    /**
     * 1 when the camera reports the address 192.168.250.1. Such a camera gets the Wi-Fi-only
     * config page, a phone-side Wi-Fi scan and the setup prompt in tick.
     */
    private int isApDevice;
    /**
     * Last value given to setStreamFlags: 0 while stopped, with config open or around playback
     * commands; 4, or 5 with capability bit 0x0001, for live video; 5 for playback; 6 while the
     * mic button is held.
     */
    private int streamFlags;
    /**
     * Alarm level from kind 21 or from the alarm: word of a "playback video" reply; 0 means no
     * alarm.
     */
    private int alarmLevel;
    /**
     * Counts ticks while an alarm is shown; its low bits pace the frame flashing.
     */
    private int alarmTick;
    /**
     * Nonzero while an alarm is unacknowledged: kind 21 sets it to the level. Any click, tap,
     * pause or resume clears it, which switches the frame to style 0xFFFF8080 and stops the sound.
     */
    private int alarmFlash;
    /**
     * 0 live; 1 start requested; 2 playing; 3 fast; 4 paused; 7 alarm search requested; 8 alarm
     * search running; 9 stop requested, which returns to live when the "playback stop" reply
     * comes; 10 ended or nothing found.
     */
    private int playbackMode;
    /**
     * Playback qualities the camera offers, from the "playback version" reply: bit 0 for quality 0
     * and bit 1 for quality 1. 0 keeps the playback button disabled.
     */
    private int qualityMask;
    private int playbackQuality;
    /**
     * Playback position in Unix seconds. Commands subtract epochOffset, replies add it back, and 0
     * means no position has been chosen yet.
     */
    private long playbackTime;
    private String playbackCaption;
    /**
     * Path of the snapshot in progress. While it is set another snapshot is refused; kind 22 or
     * kind 20 clears it.
     */
    private String snapshotPath;
    private String cameraIp;

    /**
     * Setup prompt for AP cameras: 0 not yet asked, 1 dialog shown, 2 opens the config view on the
     * next tick, 3 done. tick itself sets only 1 and 3.
     */
    int apPromptState;
    /**
     * Set to 1 when the phone scan for the camera's network starts, so that scan is started only
     * once.
     */
    int apRetryCount;

    /**
     * Non-null while the settings overlay is shown; handlePacket drops config answers while it is
     * null.
     */
    View configView;
    private View configContent;

    /**
     * Non-null while the time picker is shown; it blocks every other click and all touches.
     */
    private View pickerView;
    private Button pickOkButton;
    private Button pickCancelButton;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;

    /**
     * 0 idle; 1 one finger down; 2 dragged past 1/16 of the screen; 3 dragged past 1/8 with a
     * camera move sent; 16 two fingers down; 17 pinch baseline taken; 18 zoom started by spreading
     * the fingers; 19 zoom started by closing them.
     */
    private int touchState;
    private int touchStartX;
    private int touchStartY;
    /**
     * Squared pixel distance between the two fingers, taken when the pinch baseline is recorded.
     */
    private int pinchDistance;
    private long touchStartTime;

    /**
     * Resource id 0 hides the message and clears its text. Any other id shows that string and
     * re-centres it through layoutMessage, because its width depends on the text.
     */
    private void showMessage(int resId) {
        if (resId == 0) {
            messageText.setVisibility(View.GONE);
            messageText.setText(null);
        } else {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(getResources().getString(resId));
            layoutMessage();
        }
    }


    private void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are drawn at 20% opacity so their state shows on the custom bars.
        button.setAlpha(enabled ? 1.0f : 0.2f);
    }


    /**
     * Switches the phone to the Wi-Fi network named ssid. The name is compared with getSSID and
     * stored into WifiConfiguration.SSID unchanged, so it must be in the same form those use.
     */
    void connectWifi(String ssid) {
        String connectedSsid = wifiManager.getConnectionInfo().getSSID();

        // Already on that network: nothing changes and previousSsid keeps its value, so only a
        // real switch is undone when the screen closes.
        if (ssid.equals(connectedSsid)) {
            return;
        }

        // Remembered before switching so tick can switch back when the screen closes.
        previousSsid = connectedSsid;

        WifiConfiguration deviceConfig = null;

        // A saved configuration with the same SSID is reused, so its network id and any stored key
        // stay in use.
        Iterator i = wifiManager.getConfiguredNetworks().iterator();
        while (i.hasNext()) {
            WifiConfiguration configuration = (WifiConfiguration) i.next();
            if (ssid.equals(configuration.SSID)) {
                deviceConfig = configuration;
                break;
            }
        }

        // With no saved entry, an open network is added: every allowed set is cleared and only
        // KeyMgmt.NONE is allowed.
        if (deviceConfig == null) {
            deviceConfig = new WifiConfiguration();

            deviceConfig.allowedAuthAlgorithms.clear();
            deviceConfig.allowedGroupCiphers.clear();
            deviceConfig.allowedKeyManagement.clear();
            deviceConfig.allowedPairwiseCiphers.clear();
            deviceConfig.allowedProtocols.clear();

            deviceConfig.SSID = ssid;
            deviceConfig.wepKeys[0] = "\"\"";
            deviceConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            // addNetwork returns -1 on failure; then no network is enabled and the phone stays on
            // its current one.
            int networkId = wifiManager.addNetwork(deviceConfig);
            if (networkId != -1) {
                // enableNetwork with true disables the other configured networks, so the phone
                // joins this one.
                wifiManager.enableNetwork(networkId, true);
            }
        } else {
            wifiManager.enableNetwork(deviceConfig.networkId, true);
        }
    }

    /**
     * Handles the start of a gesture on the video: direction 1 when a drag or pinch begins, 0 for
     * a finished tap. Either kind first hides landscape bars that are showing and acknowledges a
     * flashing alarm; a tap that did neither shows landscape bars that are hidden.
     */
    private void updateTopBar(int direction) {
        int adjust = 0;

        // A top of 0 means the bar is fully shown; hiding it counts as this gesture's action.
        if (landscape == 1 && topBar.getTop() == 0) {
            topBarAnimState = 1;
            adjust++;
        }

        // Acknowledges a flashing alarm: the frame switches to style 0xFFFF8080, and
        // updateAlarmSound stops the sound because alarmFlash is now 0.
        if (alarmLevel > 0 && alarmFlash > 0) {
            frameBox.setFrameStyle(0xFFFF8080, 10.0f);
            alarmFlash = 0;
            updateAlarmSound();
            adjust++;
        }

        // Drags, pinches, and taps that already did something stop here, so only a plain tap can
        // bring the bars back.
        if (direction > 0 || adjust > 0) {
            return;
        }

        // In portrait a tap changes nothing else. In landscape a hidden bar is shown, and playback
        // in mode 2, 3 or 8 is first paused through the pause button handler.
        if (landscape == 1) {
            if (topBar.getTop() < 0) {
                if (playbackMode == 2 || playbackMode == 3 || playbackMode == 8) {
                    onClick(pbPauseButton);
                }
                topBarAnimState = 2;
            }
        }
    }


    /**
     * Decodes one binary answer: packet holds length bytes, with the command code in byte 1. Name,
     * config-support, login and alarm answers are used at any time; every other answer fills
     * widgets of the config view and is dropped while that view is closed.
     */
    final void handlePacket(byte[] packet, int length) {
        // Name answer: the bytes from index 2 on are a UTF-8 name, and the length test requires at
        // least two of them. It updates the caption even while the config view is closed.
        if (length > 3 && packet[0] == -128 && packet[1] == 50) {
            try {
                String name = new String(packet, 2, length - 2, "UTF-8");
                settings.name = name;
                captionView.setText(settings.name);
                if (configView != null) {
                    advancedNameInput.setText(name);
                }
            } catch (UnsupportedEncodingException e) {
                return;
            }
        }

        // Config-support answer: any byte 2 but -1 enables configuration and triggers the login
        // and alarm status queries.
        if (length > 2 && packet[0] == -128 && packet[1] == -16 && packet[2] != -1) {
            hasConfig = 1;
            configButton.setVisibility(View.VISIBLE);
            // The hint bar is shown only while the stored password is still the default set by
            // loadSettings.
            if (landscape == 0 && settings.password.equals("123456***")) {
                configHintBar.setVisibility(View.VISIBLE);
            }
            // Called after hasConfig is set, because updateControlButtons does nothing while
            // hasConfig is 0.
            updateControlButtons();

            // These two queries are the only ones sent without opening the config view; their
            // answers fill the status panel and the lock button.
            byte[] loginRequest = new byte[8];
            loginRequest[0] = -128;
            loginRequest[1] = 16;
            session.sendData(loginRequest, 2);

            byte[] alarmRequest = new byte[8];
            alarmRequest[0] = -128;
            alarmRequest[1] = 80;
            session.sendData(alarmRequest, 2);
        }

        // Login status is in byte 3. Codes 1 to 11 map to strings, and any other code shows "...".
        // From here on the branches test only byte 1, not the -128 marker.
        if (packet[1] == 16 && length > 3) {
            int statusCode = packet[3] & 0x000000FF;
            String status = "...";
            if (statusCode == 1) {
                status = getResources().getString(R.string.config_status_login_1);
            }
            if (statusCode == 2) {
                status = getResources().getString(R.string.config_status_login_2);
            }
            if (statusCode == 3) {
                status = getResources().getString(R.string.config_status_login_3);
            }
            if (statusCode == 4) {
                status = getResources().getString(R.string.config_status_login_4);
            }
            if (statusCode == 5) {
                status = getResources().getString(R.string.config_status_login_5);
            }
            if (statusCode == 6) {
                status = getResources().getString(R.string.config_status_login_6);
            }
            if (statusCode == 7) {
                status = getResources().getString(R.string.config_status_login_7);
            }
            if (statusCode == 8) {
                status = getResources().getString(R.string.config_status_login_8);
            }
            if (statusCode == 9) {
                status = getResources().getString(R.string.config_status_login_9);
            }
            if (statusCode == 10) {
                status = getResources().getString(R.string.config_status_login_10);
            }
            if (statusCode == 11) {
                status = getResources().getString(R.string.config_status_login_11);
            }
            status = getResources().getString(R.string.config_status_login) + " : " + status;
            loginStatusText.setText(status);
        }

        // The lock button label names the action: "lock" while the alarm byte is 0 and "unlock"
        // otherwise, with the matching icon.
        if (packet[1] == 80 && length > 2) {
            int alarm = packet[2] & 0x000000FF;
            if (alarm == 0) {
                alarmStatusText.setText(getResources().getString(R.string.config_alarm_off));
                lockButton.setText(getResources().getString(R.string.lock));
            } else {
                alarmStatusText.setText(getResources().getString(R.string.config_alarm_on));
                lockButton.setText(getResources().getString(R.string.unlock));
            }
            // The status panel is shown only in portrait; layoutViews hides it in landscape.
            if (landscape == 0) {
                statusPanel.setVisibility(View.VISIBLE);
            }

            Drawable drawable;
            if (alarm == 0) {
                drawable = this.getResources().getDrawable(R.drawable.lock);
            } else {
                drawable = this.getResources().getDrawable(R.drawable.unlock);
            }
            // The icon is a square half a bar high; before the first layout barHeight is 0 and the
            // icon gets empty bounds.
            drawable.setBounds(0, 0, barHeight / 2, barHeight / 2);
            lockButton.setCompoundDrawables(drawable, null, null, null);
            lockState = alarm;
        }


        // Everything below writes into config view widgets, which are in the layout only while
        // configView is set.
        if (configView == null) {
            return;
        }


        // Camera time: bytes 2 to 5 are a little-endian count of seconds since 2000. For example
        // bytes 16, 0, 0, 0 give 16, which becomes (16 + 946684800) * 1000 ms and is formatted for
        // display.
        if (packet[1] == 53 && length > 5) {
            int b0 = (packet[2] & 0x000000FF);
            int b1 = (packet[3] & 0x000000FF) << 8;
            int b2 = (packet[4] & 0x000000FF) << 16;
            int b3 = (packet[5] & 0x000000FF) << 24;
            int value = b0 | b1 | b2 | b3;

            String dateStr = ByteTimeUtil.formatDateTime(((long) value + epochOffset) * 1000L);

            advancedTimeText.setText(dateStr);
        }

        if (packet[1] == 54 && length > 2) {
            int result = packet[2] & 0x000000FF;
            // 50 or 60 checks the matching radio button. Any other value leaves both unchecked,
            // and the -5 capture then records 0.
            lampFreq50.setChecked(result == 50);
            lampFreq60.setChecked(result == 60);
        }

        if (packet[1] == 33 && length > 2) {
            // Any Wi-Fi answer marks Wi-Fi setup as supported. Both boxes are cleared first, so a
            // short answer leaves no old text behind.
            wifiEnabled = 1;
            wifiSsidInput.setText(null);
            wifiPassInput.setText(null);
            // "ssid;pass" separated by ';'
            int start = 2;
            // Splits the bytes after byte 2 at ';'. For "ab;x" the first field "ab" goes to the
            // SSID box and "x" to the password box; start equals 2 only while the first field is
            // read.
            int i = 2;
            while (i < length) {
                while (i < length && packet[i] != ';') {
                    i++;
                }
                try {
                    // Empty fields are skipped but start still advances. So ";x" leaves the SSID
                    // empty and puts "x" in the password box, and any field after the second
                    // overwrites the password box.
                    if (i > start) {
                        String value = new String(packet, start, i - start, "UTF-8");
                        if (start == 2) {
                            wifiSsidInput.setText(value);
                        } else {
                            wifiPassInput.setText(value);
                        }
                    }
                    i++;
                    start = i;
                } catch (UnsupportedEncodingException e) {
                    return;
                }
            }
        }


        if (packet[1] == 46) {
            // Old rows are removed by deleting index 0 count times, because the indices shift
            // after each removal.
            int count = wifiList.getChildCount();
            for (int k = 0; k < count; k++) {
                wifiList.removeViewAt(0);
            }

            // An answer with no list leaves the list's earlier visibility unchanged.
            if (length == 2) {
                return;
            }

            int valid = 0;
            int start = 2;
            int i = 2;
            while (i < length) {
                while (i < length && packet[i] != ';') {
                    i++;
                }
                if (i > start) {
                    try {
                        String value = new String(packet, start, i - start, "UTF-8");
                        // Each non-empty field becomes a row whose button reports its click to
                        // onClick; the configView branch there copies the row's text into the SSID
                        // box.
                        View item = getLayoutInflater().inflate(R.layout.cam_config_wifi_list_item, wifiList, false);
                        wifiList.addView(item);
                        Button button = (Button) item.findViewById(R.id.ssid);
                        button.setText(value);
                        button.setOnClickListener(this);
                        valid++;
                    } catch (UnsupportedEncodingException e) {
                        return;
                    }
                }
                i++;
                start = i;
            }

            // The list stays hidden when every field was empty.
            if (valid == 0) {
                wifiList.setVisibility(View.GONE);
            } else {
                wifiList.setVisibility(View.VISIBLE);
            }

        }


        if (packet[1] == 51) {
            // A bare two-byte answer means there is no master password, and the box is cleared.
            if (length == 2) {
                masterPassInput.setText(null);
            } else {
                try {
                    String value = new String(packet, 2, length - 2, "UTF-8");
                    masterPassInput.setText(value);
                } catch (UnsupportedEncodingException e) {
                    return;
                }
            }
        }


        if (packet[1] == 63) {
            // The list is rebuilt through the same click handlers the user triggers: clear first,
            // then one add per field. onClick ignores these calls while topBarAnimState is nonzero
            // or the picker is open.
            onClick(passClearButton);

            if (length == 2) {
                return;
            }

            int start = 2;
            int i = 2;
            while (i < length) {
                while (i < length && packet[i] != ';') {
                    i++;
                }
                if (i > start) {
                    try {
                        String value = new String(packet, start, i - start, "UTF-8");
                        // Putting the text in the entry box before the add click makes the add
                        // handler append a row and empty the box again.
                        newPassInput.setText(value);
                        onClick(passAddButton);
                    } catch (UnsupportedEncodingException e) {
                        return;
                    }
                }
                i++;
                start = i;
            }
        }


        if (packet[1] == 81 && length > 2) {
            int result = packet[2] & 0x000000FF;
            // Voice and motion detection count as on when their byte is nonzero.
            voiceSwitch.setChecked(result > 0);
        }

        if (packet[1] == 84 && length > 2) {
            int result = packet[2] & 0x000000FF;
            motionSwitch.setChecked(result > 0);
        }

        if (packet[1] == 97 && length > 2) {
            int result = packet[2] & 0x000000FF;
            // Inverted: the switch is checked when the byte is 0, and the -5 capture and
            // sendConfigChanges use the same inversion.
            recordOnAlarmSwitch.setChecked(result == 0);
        }

        if (packet[1] == 99 && length > 2) {
            int result = packet[2] & 0x000000FF;
            // Bit 1 drives the first quality box and bit 2 the second; for example 3 checks both
            // and 2 checks only the second.
            quality0Box.setChecked((result & 1) > 0);
            quality1Box.setChecked((result & 2) > 0);
        }

        if (packet[1] == 109 && length > 4) {
            // Recording status is in byte 2 (1 to 4), read-only in byte 3, and formatting in
            // progress in byte 4.
            int recording = packet[2] & 0x000000FF;
            int readonly = packet[3] & 0x000000FF;
            int formatting = packet[4] & 0x000000FF;

            // Any nonzero status means recording is present; the -5 capture uses this to decide
            // whether to show the recording panel.
            recordingEnabled = recording > 0 ? 1 : 0;

            String status = "...";
            if (recording == 1) {
                status = getResources().getString(R.string.config_media_status_1);
            }
            if (recording == 2) {
                if (readonly == 0) {
                    status = getResources().getString(R.string.config_media_status_2);
                } else {
                    status = getResources().getString(R.string.config_media_status_2_readonly);
                }
            }
            if (recording == 3) {
                status = getResources().getString(R.string.config_media_status_3);
            }
            if (recording == 4) {
                status = getResources().getString(R.string.config_media_status_4);
            }
            recordingStatusText.setText(status);


            // Only states 2 and 3 show space and usage, and the format button can be used only
            // while byte 4 is 0. The other states hide the button with GONE; this branch changes
            // only its enabled state, alpha and text.
            if (recording == 2 || recording == 3) {
                recordingSpaceText.setVisibility(View.VISIBLE);
                recordingUsageBar.setVisibility(View.VISIBLE);
                if (formatting == 0) {
                    recordingFormatButton.setEnabled(true);
                    recordingFormatButton.setAlpha(1.0f);
                    recordingFormatButton.setText(getResources().getString(R.string.config_recording_format));
                } else {
                    recordingFormatButton.setEnabled(false);
                    recordingFormatButton.setAlpha(0.2f);
                    recordingFormatButton.setText(getResources().getString(R.string.config_recording_formating));
                }
            } else {
                recordingSpaceText.setVisibility(View.GONE);
                recordingUsageBar.setVisibility(View.GONE);
                recordingFormatButton.setVisibility(View.GONE);
            }
        }

        if (packet[1] == 110 && length >= 10) {
            // Bytes 2 to 5 and 6 to 9 are little-endian values, which is why the length must be at
            // least 10.
            int total = packet[2] & 0x000000FF | (packet[3] & 0x000000FF) << 8 | (packet[4] & 0x000000FF) << 16 | (packet[5] & 0x000000FF) << 24;
            int used = packet[6] & 0x000000FF | (packet[7] & 0x000000FF) << 8 | (packet[8] & 0x000000FF) << 16 | (packet[9] & 0x000000FF) << 24;

            // Rounds to the nearest multiple of 1024 before dividing: 1536 becomes 2048 / 1024 =
            // 2, and 1535 becomes 2047 / 1024 = 1.
            total += 512;
            total /= 1024;

            recordingSpaceText.setText(total + " G");
            recordingUsageBar.setProgress(used);
        }


        // end of the config answers: remember the initial values
        if (packet[1] == -5 && length > 3) {
            // Runs when the -5 answer arrives. -5 is the last query in requestConfig, so the
            // widgets already hold the earlier answers when they are captured here.
            motionDetectInitial = motionSwitch.isChecked() ? 1 : 0;
            voiceInitial = voiceSwitch.isChecked() ? 1 : 0;
            // Stored inverted, matching the byte the camera sends and receives.
            recordOnAlarmInitial = recordOnAlarmSwitch.isChecked() ? 0 : 1;
            qualityInitial = quality0Box.isChecked() ? 1 : 0;
            qualityInitial = qualityInitial | (quality1Box.isChecked() ? 2 : 0);

            if (recordingEnabled == 0) {
                recordingPanel.setVisibility(View.GONE);
            } else {
                recordingPanel.setVisibility(View.VISIBLE);
            }

            if (wifiEnabled == 0) {
                wifiPanel.setVisibility(View.GONE);
            } else {
                wifiPanel.setVisibility(View.VISIBLE);
                // Built as "##" + SSID + ";" + password, exactly as sendConfigChanges builds it;
                // for SSID "home" and password "pw" that is "##home;pw".
                wifiInitial = "##";
                String value = wifiSsidInput.getText().toString();
                wifiInitial += value;
                wifiInitial += ";";
                value = wifiPassInput.getText().toString();
                wifiInitial += value;
            }

            // For rows "a" and "b" this gives "##a;b;", and with no rows just "##".
            passInitial = "##";
            int count = passItems.getChildCount();
            for (int i = 0; i < count; i++) {
                View item = passItems.getChildAt(i);
                TextView text = (TextView) item.findViewById(R.id.config_pass_txt);
                String value = text.getText().toString();
                passInitial += value;
                passInitial += ";";
            }
            masterPassInitial = "##" + masterPassInput.getText().toString();
            advancedNameInitial = "##" + advancedNameInput.getText().toString();

            // 0 when neither radio button is checked.
            lampFreqInitial = 0;
            if (lampFreq50.isChecked()) {
                lampFreqInitial = 50;
            }
            if (lampFreq60.isChecked()) {
                lampFreqInitial = 60;
            }

            // Save and Cancel appear only now. onKeyDown closes the config view only when Cancel
            // is visible, so the back key does nothing until the answers are in.
            configCancelButton.setVisibility(View.VISIBLE);
            configSaveButton.setVisibility(View.VISIBLE);
            // This final choice overrides the Wi-Fi panel visibility set above: an AP camera sees
            // only the Wi-Fi panel, and any other camera never sees it.
            if (isApDevice == 1) {
                wifiPanel.setVisibility(View.VISIBLE);
                configContent.setVisibility(View.GONE);
            } else {
                wifiPanel.setVisibility(View.GONE);
                configContent.setVisibility(View.VISIBLE);
            }
        }

        if (packet[1] == -4) {
            // Answer to the -4 query that the scan button sends after its scan request. It stops
            // the spinner, and closes the list panel when no SSID row is shown.
            wifiScanWaiting.setVisibility(View.GONE);
            wifiScanWaiting.setAnimation(null);
            if (wifiList.getVisibility() == View.GONE) {
                wifiListPanel.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Reads this camera's entry from the cam_list preferences. A missing or empty password becomes
     * "123456***", the value handlePacket tests when deciding whether to show the config hint.
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("cam_list", Context.MODE_PRIVATE);

        settings.reset();

        settings.name = prefs.getString("cam_name_" + cameraIndex, null);
        settings.account = prefs.getString("cam_id_" + cameraIndex, null);
        settings.password = prefs.getString("cam_pass_" + cameraIndex, null);
        settings.rotation = prefs.getInt("cam_rotate_" + cameraIndex, 0);

        if (settings.password == null || settings.password.length() == 0) {
            settings.password = "123456***";
        }
    }


    /**
     * Writes back only the name and the rotation; account and password are never written here.
     * Called from onPause.
     */
    private void saveSettings() {
        // Nothing is saved after a fatal connect error.
        if (errorTime > 0) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("cam_list", Context.MODE_PRIVATE);

        String name = prefs.getString("cam_name_" + cameraIndex, null);
        int rotated = prefs.getInt("cam_rotate_" + cameraIndex, 0);

        // There is nothing to write when the rotation matches and the name is unset or unchanged.
        if (settings.rotation == rotated &&
                (settings.name == null || settings.name.equals(name))) {
            return;
        }

        SharedPreferences.Editor prefEditor = prefs.edit();

        // A null name leaves the stored one in place.
        if (settings.name != null) {
            prefEditor.putString("cam_name_" + cameraIndex, settings.name);
        }

        // Rotation 0 removes the key, which loadSettings reads back as 0.
        if (settings.rotation > 0) {
            prefEditor.putInt("cam_rotate_" + cameraIndex, settings.rotation);
        } else {
            prefEditor.remove("cam_rotate_" + cameraIndex);
        }

        // commit writes synchronously, so the values are stored before onPause returns.
        prefEditor.commit();
    }


    /**
     * Sends every config query, each as the -128 marker and a command code with length 2. -5 goes
     * last because its answer makes handlePacket capture the widget values as the initial state.
     * recordingEnabled and wifiEnabled are reset first, so their panels stay hidden unless the
     * camera answers.
     */
    private void requestConfig() {
        byte[] data;

        recordingEnabled = 0;
        wifiEnabled = 0;

        data = new byte[8];
        data[0] = -128;
        data[1] = 16;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 33;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 50;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 51;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 53;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 54;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 63;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 80;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 81;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 84;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 97;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 99;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 109;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = 110;
        session.sendData(data, 2);

        data = new byte[8];
        data[0] = -128;
        data[1] = -5;
        session.sendData(data, 2);
    }

    /**
     * Sends only the settings that differ from the snapshot taken at the -5 answer, then either
     * closes the view or waits. AP cameras get only Wi-Fi changes.
     */
    private void sendConfigChanges() {
        int changes = 0;

        // An AP camera's page shows only Wi-Fi, so only Wi-Fi is compared and sent, and the view
        // stays open afterwards.
        if (isApDevice == 1) {
            if (wifiEnabled > 0) {
                String value = "##";
                value += wifiSsidInput.getText().toString();
                value += ";";
                value += wifiPassInput.getText().toString();

                if (!value.equals(wifiInitial)) {
                    try {
                        // The "##" prefix becomes two UTF-8 bytes that are overwritten with the
                        // header, so "##home;pw" goes out as -128, 33 and then "home;pw".
                        byte[] send = value.getBytes("UTF-8");
                        send[0] = -128;
                        send[1] = 33;
                        session.sendData(send, send.length);

                        // Followed by a three-byte -16 command with -16 in byte 2, and a toast
                        // tells the user the camera reboots.
                        byte[] reboot = new byte[8];
                        reboot[0] = -128;
                        reboot[1] = -16;
                        reboot[2] = -16;
                        session.sendData(reboot, 3);

                        String message = getResources().getString(R.string.reboot_message);
                        Context context = getApplicationContext();
                        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        } else {
            // Voice is sent when it changed, but it is not counted in changes.
            int result = voiceSwitch.isChecked() ? 1 : 0;
            if (voiceInitial != result) {
                byte[] data = new byte[8];
                data[0] = -128;
                data[1] = 81;
                data[2] = (byte) result;
                session.sendData(data, 3);
            }

            result = motionSwitch.isChecked() ? 1 : 0;
            if (motionDetectInitial != result) {
                byte[] data = new byte[8];
                data[0] = -128;
                data[1] = 84;
                // Sends 0x3C when switched on and 0 when off, with length 3.
                data[2] = (byte) (result > 0 ? 0x3C : 0);
                session.sendData(data, 3);
                changes++;
            }

            // Recording settings are sent only when the camera reported recording support.
            if (recordingEnabled > 0) {
                result = recordOnAlarmSwitch.isChecked() ? 0 : 1;
                if (recordOnAlarmInitial != result) {
                    byte[] data = new byte[8];
                    data[0] = -128;
                    data[1] = 97;
                    data[2] = (byte) result;
                    session.sendData(data, 3);
                }

                result = quality0Box.isChecked() ? 1 : 0;
                result = result | (quality1Box.isChecked() ? 2 : 0);
                if (qualityInitial != result) {
                    byte[] data = new byte[8];
                    data[0] = -128;
                    data[1] = 99;
                    data[2] = (byte) result;
                    session.sendData(data, 3);
                }
            }

            String masterPass = "##" + masterPassInput.getText().toString();
            if (!masterPass.equals(masterPassInitial)) {
                // A cleared password is sent as a lone zero byte with length 3, since a two-byte
                // message would be the query.
                if (masterPass.length() == 2) {
                    byte[] data = new byte[8];
                    data[0] = -128;
                    data[1] = 51;
                    data[2] = 0;
                    session.sendData(data, 3);
                } else {
                    try {
                        byte[] data = masterPass.getBytes("UTF-8");
                        data[0] = -128;
                        data[1] = 51;
                        session.sendData(data, data.length);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }

            // Built the same way as passInitial, so an unchanged list compares equal.
            String newPassUser = "##";
            int count = passItems.getChildCount();
            for (int i = 0; i < count; i++) {
                View item = passItems.getChildAt(i);
                TextView text = (TextView) item.findViewById(R.id.config_pass_txt);
                String value = text.getText().toString();
                newPassUser += value;
                newPassUser += ";";
            }
            if (!newPassUser.equals(passInitial)) {
                if (newPassUser.length() == 2) {
                    byte[] data = new byte[8];
                    data[0] = -128;
                    data[1] = 63;
                    data[2] = 0;
                    session.sendData(data, 3);
                } else {
                    try {
                        byte[] data = newPassUser.getBytes("UTF-8");
                        data[0] = -128;
                        data[1] = 63;
                        session.sendData(data, data.length);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }


            // A changed name is applied to the caption at once and sent in the same "##" form;
            // saveSettings stores it later.
            String cameraName = advancedNameInput.getText().toString();
            String newName = "##" + cameraName;
            if (!newName.equals(advancedNameInitial)) {
                settings.name = cameraName;
                if (settings.name != null) {
                    captionView.setText(settings.name);
                } else {
                    captionView.setText(settings.getAccountName());
                }

                try {
                    byte[] data = newName.getBytes("UTF-8");
                    data[0] = -128;
                    data[1] = 50;
                    session.sendData(data, data.length);
                } catch (UnsupportedEncodingException e) {
                }
            }

            // 0 when no radio button is checked, the same as in the snapshot.
            int lampFreq = 0;
            if (lampFreq50.isChecked()) {
                lampFreq = 50;
            }
            if (lampFreq60.isChecked()) {
                lampFreq = 60;
            }
            if (lampFreq != lampFreqInitial) {
                byte[] data = new byte[8];
                data[0] = -128;
                data[1] = 54;
                data[2] = (byte) lampFreq;
                session.sendData(data, 3);
                changes++;
            }


            // changes counts only motion detection and lamp frequency. When either was sent, the
            // content and Save are hidden and Cancel stays to close the view; otherwise the view
            // closes at once through the Cancel handler.
            if (changes > 0) {
                configContent.setVisibility(View.GONE);
                configSaveButton.setVisibility(View.INVISIBLE);
            } else {
                onClick(configCancelButton);
            }
        }
    }


    /**
     * Schedules a new ViewTimerTask to run after 1000 ms and then every 40 ms; onResume calls this
     * only when no timer exists.
     */
    private void startRefreshTimer() {
        TimerTask task = new ViewTimerTask(this);
        refreshTimer = new Timer();
        refreshTimer.schedule(task, 1000, 40);
    }


    /**
     * One step of the periodic work, in priority order: finished, closing, pending layout, bar
     * slide, error close, connect step, AP prompt, then quality switch or alarm flashing.
     * Everything after the connect step runs only in the foreground.
     */
    final void tick() {
        if (screenState == 4) {
            return;
        }

        // Closing waits until the stream is down (streamState below 2, as kind 18 sets). It then
        // switches the phone back to its old network and finishes with a slide animation.
        if (screenState == 3) {
            if (streamState < 2) {
                if (previousSsid != null) {
                    connectWifi(previousSsid);
                    previousSsid = null;
                }
                screenState = 4;
                finish();
                overridePendingTransition(R.anim.in_left, R.anim.out_right);
            }
            return;
        }

        // Layout runs alone in its tick; everything else waits for the next call.
        if (orientationChanged == 1) {
            layoutViews();
            orientationChanged = 0;

            // First focus after create or resume: the screen becomes foreground and either starts
            // connecting or restarts the live picture.
            if (screenState == 1) {
                screenState = 0;

                if (streamState == 0) {
                    // connectStart 0 makes the connect step run on the next tick without waiting
                    // for a timeout.
                    streamState = 1;
                    connectStart = 0;
                }

                else if (streamState == 3) {
                    // These overlays stay hidden until the next kind 20 shows the picture and
                    // restores them.
                    configButton.setVisibility(View.GONE);
                    configHintBar.setVisibility(View.GONE);
                    statusPanel.setVisibility(View.GONE);
                    frameBox.setVisibility(View.GONE);

                    buttonBar.setVisibility(View.GONE);
                    playbackButtonBar.setVisibility(View.GONE);

                    // The view is hidden and shown again before its holder goes back to the
                    // session, which onPause left with a null surface.
                    videoView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);

                    session.setSurface(videoView.getHolder());
                    session.rotateSurface(settings.rotation);

                    lastQualityTime = System.currentTimeMillis();
                    // Portrait gets channel 1 and landscape channel 0.
                    qualityCurrent = landscape ^ 1;
                    session.selectChannel(qualityCurrent);

                    // With the config view open the stream stays stopped (flags 0); otherwise
                    // flags are 4, or 5 with capability bit 0x0001.
                    if (configView == null) {
                        streamFlags = 4;

                        if ((capabilities & 0x0001) > 0) {
                            streamFlags = 5;
                        }

                        updateConnectingIcon();
                    } else {
                        streamFlags = 0;
                    }

                    session.setStreamFlags(streamFlags);
                }
            }

            return;
        }

        // Slide out: each tick removes barHeight / 8. With barHeight 96 the offset goes 96, 84 and
        // so on down to 0 in 8 ticks; with barHeight 100 the step is 12, and the clamp turns the
        // last value, -8, into 0.
        if (topBarAnimState == 1) {
            if (topBarOffset > 0) {
                topBarOffset -= barHeight / 8;
            }
            if (topBarOffset < 0) {
                topBarOffset = 0;
            }
            // All three bars are placed from the same offset, so they move together.
            topBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    screenWidth, barHeight,
                    0, topBarOffset - barHeight));
            buttonBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    screenWidth, barHeight * 2,
                    0, screenHeight - topBarOffset * 2));
            playbackButtonBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    screenWidth, barHeight * 5 / 4,
                    0, screenHeight - topBarOffset * 5 / 4));

            if (topBarOffset == 0) {
                topBarAnimState = 0;
            }
        } else if (topBarAnimState == 2) {
            // Slide in, the mirror of the slide out, clamped at barHeight.
            if (topBarOffset < barHeight) {
                topBarOffset += barHeight / 8;
            }
            if (topBarOffset > barHeight) {
                topBarOffset = barHeight;
            }
            topBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    screenWidth, barHeight,
                    0, topBarOffset - barHeight));
            buttonBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    screenWidth, barHeight * 2,
                    0, screenHeight - topBarOffset * 2));
            playbackButtonBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    screenWidth, barHeight * 5 / 4,
                    0, screenHeight - topBarOffset * 5 / 4));

            if (topBarOffset == barHeight) {
                topBarAnimState = 0;
            }
        }

        long t = System.currentTimeMillis();
        // Retry wait after a failed connect: 12 s in the foreground and 120 s otherwise.
        long timeout = (screenState == 0) ? 12000 : 120000;

        // A fatal error message stays up for 3 s before the screen closes.
        if (errorTime > 0 && t - errorTime > 3000) {
            requestClose();
            return;
        }

        // waiting for a (re)connect that is due now
        if ((screenState == 0 || screenState == 1) && streamState == 1
                && (connectStart == 0 || t - connectStart > timeout)) {
            // For a camera reached through its own Wi-Fi network, the first due tick shows the
            // spinner and starts one phone scan; while startSsid stays set, this step does nothing
            // more.
            if (startSsid != null) {
                if (apRetryCount == 0) {
                    updateConnectingIcon();
                    apRetryCount = 1;
                    startWifiScan();
                }
                return;
            }

            if (session == null && previousSsid != null) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // wait for an address in the camera's own 192.168.250.x network
                if (connectionInfo == null || (connectionInfo.getIpAddress() & 0xFFFFFF) != 16427200) {
                    return;
                }
            }

            // Connecting takes two passes: first the session is opened, and once onFrame reports
            // kind 1 (connectState 1) the next pass starts the connect with the stored account and
            // password.
            if (session == null) {
                session = new CameraSession();
                session.init(this, this);
                connectState = 0;
            } else if (connectState == 1) {
                streamState = 2;
                if (screenState == 0) {
                    videoView.setVisibility(View.VISIBLE);
                    session.setSurface(videoView.getHolder());
                    session.rotateSurface(settings.rotation);
                }
                session.connect(settings.getDisplayName(), settings.account, settings.password);
                updateConnectingIcon();
            }
            return;
        }

        // The rest applies only in the foreground.
        if (screenState > 0) {
            return;
        }


        // For an AP camera with config support and a picture showing, the user is asked once
        // whether to configure it now. When apPromptState becomes 2, a later tick opens the config
        // view.
        if (streamState == 4 && hasConfig > 0) {
            if (isApDevice == 1) {
                if (apPromptState == 0) {
                    configHintBar.setVisibility(View.GONE);
                    apPromptState = 1;
                    String message = getResources().getString(R.string.ap_request_config);
                    String yes = getResources().getString(R.string.ap_request_config_yes);
                    String no = getResources().getString(R.string.ap_request_config_no);
                    new AlertDialog.Builder(this).setTitle(null).setMessage(message).setPositiveButton(yes, new ConfirmClickListener(this)).setNegativeButton(no, new NoopClickListener(this)).show();
                    return;
                } else if (apPromptState == 2) {
                    apPromptState = 3;
                    onClick(configButton);
                }
            }
        }


        // After a rotation the channel follows at most once per second. Live video switches
        // channel directly. Playback restarts at the new quality only while playing normally with
        // both qualities available, starting from playbackTime.
        if (streamState == 4 && qualityCurrent != (landscape ^ 1) && t - lastQualityTime > 1000) {
            lastQualityTime = t;
            qualityCurrent = landscape ^ 1;
            if (playbackMode == 0) {
                session.selectChannel(qualityCurrent);
            } else if (playbackMode == 2 && qualityMask == 3) {
                startPlayback();
            }
        } else if (streamState >= 3 && alarmLevel > 0) {
            // Otherwise an alarm is flashed: the style changes every 8 ticks, taking the alarm
            // style while bit 8 of alarmTick is set. Tick 8 shows the alarm style and tick 16 the
            // neutral one, so one cycle is 16 ticks. Once the alarm is acknowledged it alternates
            // 0xFFFF8080 with neutral.
            alarmTick++;
            if ((alarmTick & 7) == 0) {
                if ((alarmTick & 8) > 0) {
                    if (alarmFlash > 0) {
                        frameBox.setFrameStyle(0xFFFF0000, 10.0f);
                    } else {
                        frameBox.setFrameStyle(0xFFFF8080, 10.0f);
                    }
                } else {
                    frameBox.setFrameStyle(0xFF444444, 1.0f);
                }
            }
        }
    }


    /**
     * The time label shows only in playback modes other than 9, and only once a time is known. It
     * sits in the video's top right corner, a quarter bar below the video's top edge, sized to its
     * text.
     */
    private void updatePlaybackTime() {
        if (playbackMode == 0 || playbackMode == 9) {
            playbackTimeText.setVisibility(View.GONE);
        } else {
            if (playbackTime == 0) {
                playbackTimeText.setVisibility(View.GONE);
            } else {
                playbackTimeText.setVisibility(View.VISIBLE);
                playbackTimeText.setText(ByteTimeUtil.formatShortTime(playbackTime * 1000));
                int width = (int) (playbackTimeText.getPaint().measureText(playbackTimeText.getText().toString()));
                int height = barHeight / 4 + barHeight / 16;
                playbackTimeText.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, screenWidth - width - barHeight / 8, videoTop + barHeight / 4));
            }
        }
    }


    /**
     * Centres the message over the video with height barHeight * 5 / 16; with barHeight 96 that is
     * 24 + 6 = 30 px. The width is measured from the text, so this runs again after layout and
     * text changes.
     */
    private void layoutMessage() {
        if (messageText.getVisibility() == View.VISIBLE) {
            int height = barHeight / 4 + barHeight / 16;
            int width = (int) (messageText.getPaint().measureText(messageText.getText().toString()));
            messageText.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, (screenWidth - width) / 2, videoTop + (videoHeight - height) / 2));
        }
    }


    /**
     * The spinner shows while an AP camera is still being joined. With a session and streamState 1
     * to 3 it shows unless a connect is due with no wait, and it hides during playback except
     * while a start, alarm search or stop is pending (modes 1, 7, 8 and 9). The animation is
     * attached only when visibility changes, so it is not restarted.
     */
    private void updateConnectingIcon() {
        boolean connecting = (startSsid != null);

        if (session != null && streamState > 0 && streamState < 4) {
            // For example, after a failure streamState is 1 with connectStart set, so the spinner
            // shows during the wait; with connectStart 0 it hides.
            connecting = !(streamState == 1 && connectStart == 0);

            if (playbackMode > 0) {
                connecting = false;
            }

            if (playbackMode == 1 || playbackMode == 7 || playbackMode == 8 || playbackMode == 9) {
                connecting = true;
            }
        }

        if (connecting && connectingIcon.getVisibility() == View.GONE) {
            connectingIcon.setVisibility(View.VISIBLE);
            connectingIcon.setAnimation(spinAnimation);
        } else if (!connecting && connectingIcon.getVisibility() == View.VISIBLE) {
            connectingIcon.setAnimation(null);
            connectingIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Does nothing until config support is known. Snapshot and rotate need a picture (streamState
     * 4), the mic needs a connection and capability bit 0x0002, and playback needs at least one
     * bit in qualityMask.
     */
    private void updateControlButtons() {
        if (hasConfig != 0) {
            buttonBar.setVisibility(View.VISIBLE);

            setButtonEnabled(lockButton, hasConfig > 0);
            setButtonEnabled(snapshotButton, streamState == 4);

            if (streamState < 3) {
                setButtonEnabled(micButton, false);
            } else {
                if ((capabilities & 0x0002) == 0) {
                    setButtonEnabled(micButton, false);
                } else {
                    setButtonEnabled(micButton, true);
                }
            }

            setButtonEnabled(rotateButton, streamState == 4);
            setButtonEnabled(playbackButton, qualityMask > 0);
        }
    }

    /**
     * Each mode disables the button for what it is already doing: play is off in mode 2, fast in
     * mode 3, and pause in mode 4. In modes 1, 7, 9 and 10 all four buttons are off.
     */
    private void updatePlaybackButtons() {
        playbackButtonBar.setVisibility(View.VISIBLE);

        int mode = playbackMode;
        setButtonEnabled(pbPlayButton, mode == 3 || mode == 4 || mode == 8);
        setButtonEnabled(pbFastButton, mode == 2 || mode == 4 || mode == 8);
        setButtonEnabled(pbAlarmButton, mode == 2 || mode == 3 || mode == 4);
        setButtonEnabled(pbPauseButton, mode == 2 || mode == 3 || mode == 8);
        setButtonEnabled(pbSnapshotButton, streamState == 4);
    }


    /**
     * Starts or restarts playback at playbackTime. Coming from live, it first clears the alarm,
     * stops the stream and hides the live controls; coming from a running playback mode it pauses
     * first, except from paused (4) or ended (10).
     */
    private void startPlayback() {
        if (playbackMode == 0) {
            alarmLevel = 0;
            alarmFlash = 0;
            updateAlarmSound();

            frameBox.setFrameStyle(0xFF444444, 1.0f);

            streamFlags = 0;
            session.setStreamFlags(streamFlags);

            configButton.setVisibility(View.GONE);
            configHintBar.setVisibility(View.GONE);
            statusPanel.setVisibility(View.GONE);

            buttonBar.setVisibility(View.GONE);
            captionView.setText(getResources().getString(R.string.playback_caption));
        } else if (playbackMode != 4 && playbackMode != 10) {
            onClick(pbPauseButton);
        }

        // Mode 1 waits for the "playback start" reply, which parseCommand handles.
        streamState = 3;
        playbackMode = 1;
        showMessage(0);

        updatePlaybackTime();
        updateConnectingIcon();
        updatePlaybackButtons();

        // Picks the quality for the current orientation and flips it when qualityMask lacks that
        // bit. & binds more loosely than <<, so the test is qualityMask & (1 << qualityCurrent).
        // For example landscape gives 0, and mask 2 has no bit 0, so quality 1 is used.
        qualityCurrent = landscape ^ 1;
        if ((qualityMask & 1 << qualityCurrent) == 0) {
            qualityCurrent ^= 1;
        }

        lastQualityTime = System.currentTimeMillis();
        // The start is sent as camera seconds in hex, so playbackTime 946684816 becomes "from:10".
        // The string ends with a NUL, like the other playback commands.
        String cmd = String.format("playback start from:%x quality:%d\0", playbackTime - epochOffset, qualityCurrent);
        session.startPlayback(cmd);

        streamFlags = 5;
        session.setStreamFlags(streamFlags);
    }


    /**
     * Leaves playback: restores the caption, clears the alarm, stops the stream and enters mode 9.
     * The "playback stop" reply then takes parseCommand back to live video. Both stop strings are
     * sent.
     */
    private void stopPlayback() {
        if (settings.name != null) {
            captionView.setText(settings.name);
        } else {
            captionView.setText(settings.getAccountName());
        }

        playbackButtonBar.setVisibility(View.GONE);

        alarmLevel = 0;
        alarmFlash = 0;
        updateAlarmSound();

        frameBox.setFrameStyle(0xFF444444, 1.0f);

        streamFlags = 0;
        session.setStreamFlags(streamFlags);

        streamState = 3;
        playbackMode = 9;
        showMessage(0);

        updatePlaybackTime();
        updateConnectingIcon();

        topBarAnimState = 1;
        session.startPlayback("playback_stop");
        session.startPlayback("playback stop\0");
    }

    /**
     * Marks the screen as closing; tick finishes once the stream is down. With streamState 0 or 1
     * there is nothing to disconnect, and the next tick finishes.
     */
    private void requestClose() {
        screenState = 3;
        if (streamState > 1) {
            session.disconnect();
        }
    }


    /**
     * Sound plays only for a connected camera with an unacknowledged alarm; otherwise any player
     * is stopped and released. A looping alert is started once per alarm, and while paused
     * (screenState 1) a notification is posted on every call that wants sound.
     */
    private void updateAlarmSound() {
        boolean play = (streamState >= 3 && alarmLevel > 0 && alarmFlash > 0);

        if (!play) {
            if (alarmPlayer != null) {
                alarmPlayer.stop();
                alarmPlayer.release();
                alarmPlayer = null;
            }
            return;
        }

        if (alarmPlayer == null) {
            try {
                // MediaPlayer.create returns null on failure, which leaves the alarm silent.
                alarmPlayer = MediaPlayer.create(this, R.raw.alert);
                if (alarmPlayer != null) {
                    alarmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    alarmPlayer.setLooping(true);
                    alarmPlayer.start();
                }
            } catch (IllegalStateException e) {
            }
        }

        if (screenState == 1) {
            postAlarmNotification();
        }
    }


    /**
     * Starts a phone Wi-Fi scan, whose results go to wifiScanReceiver; the receiver is registered
     * on the first call only.
     */
    private void startWifiScan() {
        if (wifiManager == null) {
            return;
        }

        if (wifiScanState == 0) {
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(wifiScanReceiver, intentFilter);
        }

        wifiScanState = 2;

        wifiManager.startScan();
    }


    /**
     * Posts an auto-cancelling, insistent notification whose tap reopens this camera's view
     * through cam_n. The id is always 0, so a later alarm replaces an earlier one, and "%@" in the
     * message is replaced by the caption shown.
     */
    private void postAlarmNotification() {
        String cameraName = captionView.getText().toString();
        String message = getResources().getString(R.string.alarm_message);
        message = message.replace("%@", cameraName);

        long timestamp = System.currentTimeMillis();
        Notification alarm = new Notification(R.drawable.camera, message, timestamp + 10000);
        alarm.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        Intent intent = new Intent(this, cam_view.class);
        intent.putExtra("cam_n", String.valueOf(cameraIndex));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarm.setLatestEventInfo(this, message, null, pendingIntent);

        NotificationManager manager = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));
        manager.notify(0, alarm);
    }


    /**
     * Called from onCreate, before layoutViews has sizes. Everything but the video starts hidden,
     * and the top bar is invisible until layoutViews places it.
     */
    public void setupViews() {

        rootLayout = (AbsoluteLayout) findViewById(R.id.camview);

        topBar = findViewById(R.id.top);
        captionView = (TextView) topBar.findViewById(R.id.caption);
        // The caption uses the stored name, or the account name when none is stored; stopPlayback
        // follows the same rule.
        if (settings.name != null) {
            captionView.setText(settings.name);
        } else {
            captionView.setText(settings.getAccountName());
        }
        backButton = (Button) topBar.findViewById(R.id.back);
        backButton.setOnClickListener(this);

        configButton = (Button) findViewById(R.id.config);
        configButton.setOnClickListener(this);

        videoView = (SurfaceView) findViewById(R.id.video);
        frameBox = (FrameBox) findViewById(R.id.box);

        touchOverlay = findViewById(R.id.touch);
        // This overlay above the video receives every video gesture through onTouch.
        touchOverlay.setOnTouchListener(this);

        configHintBar = findViewById(R.id.config_hinting_bar);

        statusPanel = findViewById(R.id.status);
        loginStatusText = (TextView) findViewById(R.id.status_login);
        alarmStatusText = (TextView) findViewById(R.id.status_alarm);

        playbackTimeText = (TextView) findViewById(R.id.ftime);

        messageText = (TextView) findViewById(R.id.message);
        connectingIcon = (ImageView) findViewById(R.id.connecting);
        buttonBar = findViewById(R.id.buttons);
        playbackButtonBar = findViewById(R.id.buttonx);

        // Pivots at the centre of whichever view it is attached to.
        spinAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setDuration(2000);

        // INVISIBLE rather than GONE keeps the top bar in the layout, so layoutViews can read its
        // height.
        topBar.setVisibility(View.INVISIBLE);
        configButton.setVisibility(View.GONE);
        configHintBar.setVisibility(View.GONE);
        statusPanel.setVisibility(View.GONE);
        frameBox.setVisibility(View.GONE);
        playbackTimeText.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        connectingIcon.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);
        playbackButtonBar.setVisibility(View.GONE);

        lockButton = (Button) findViewById(R.id.lock);
        snapshotButton = (Button) findViewById(R.id.snapshot);
        micButton = (Button) findViewById(R.id.mic);
        rotateButton = (Button) findViewById(R.id.rotate);
        playbackButton = (Button) findViewById(R.id.playback);

        pbSnapshotButton = (Button) findViewById(R.id.pb_snapshot);
        pbPlayButton = (Button) findViewById(R.id.pb_play);
        pbFastButton = (Button) findViewById(R.id.pb_fast);
        pbAlarmButton = (Button) findViewById(R.id.pb_alarm);
        pbPauseButton = (Button)findViewById(R.id.pb_pause);

        lockButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        // The mic button gets a touch listener instead of a click listener, because it talks only
        // while pressed.
        micButton.setOnTouchListener(this);
        rotateButton.setOnClickListener(this);
        playbackButton.setOnClickListener(this);

        pbSnapshotButton.setOnClickListener(this);
        pbPlayButton.setOnClickListener(this);
        pbFastButton.setOnClickListener(this);
        pbAlarmButton.setOnClickListener(this);
        pbPauseButton.setOnClickListener(this);
    }


    /**
     * Handles session events by kind. Once screenState is above 1 (closing, or paused before a
     * connect), only kind 18 is handled, so a disconnect still lets tick finish.
     */
    @Override
    public void onFrame(Frame frame) {
        if (frame.kind != 18) {
            if (screenState > 1) {
                return;
            }
        }

        switch (frame.kind) {
            // Kind 1 lets the connect step of tick call connect; kind 2 blocks it again.
            case 1:
                connectState = 1;
                break;

            case 2:
                connectState = 0;
                break;

            // Connected: state is reset for the new connection. The camera's address in frame.text
            // decides AP mode, and the index carries the capability bits.
            case 17:
                cameraIp = frame.text;
                if (cameraIp.equals("192.168.250.1")) {
                    isApDevice = 1;
                }else{
                    isApDevice = 0;
                }
                qualityCurrent = 1;
                lastQualityTime = System.currentTimeMillis();
                streamState = 3;
                capabilities = frame.index;
                streamFlags = 0;
                alarmLevel = 0;
                qualityMask = 0;
                playbackMode = 0;
                hasConfig = 0;

                // In the foreground, live video is set up and the camera is asked for its playback
                // version, whose reply sets qualityMask. Stream flags are sent here only when
                // capability bit 0x0001 is set.
                if (screenState == 0) {
                    streamFlags = 4;
                    session.rotateSurface(settings.rotation);
                    session.startPlayback("playback version\0");
                    if ((capabilities & 0x0001) > 0) {
                        streamFlags = 5;
                        session.setStreamFlags(streamFlags);
                    }
                }
                break;

            // Disconnected, with a status code in the index: live state is cleared, and open
            // overlays are closed through their cancel handlers.
            case 18:
                hasConfig = 0;
                streamState = 0;
                alarmLevel = 0;
                alarmFlash = 0;
                updateAlarmSound();

                if (pickerView != null) {
                    onClick(pickCancelButton);
                }

                if (configView != null) {
                    onClick(configCancelButton);
                }

                configButton.setVisibility(View.GONE);
                configHintBar.setVisibility(View.GONE);

                statusPanel.setVisibility(View.GONE);

                frameBox.setVisibility(View.GONE);
                buttonBar.setVisibility(View.GONE);
                playbackButtonBar.setVisibility(View.GONE);

                videoView.setVisibility(View.GONE);

                // Code 200 only clears state, with no retry. 411, 451 and 610 are fatal: the
                // camera is marked with cam_error_N, a message shows, and tick closes the screen 3
                // s later. Any other code schedules a retry, and in the background the session is
                // released first so the next attempt builds a new one.
                if (frame.index != 200) {
                    if (frame.index == 411 || frame.index == 451 || frame.index == 610) {
                        SharedPreferences.Editor prefEditor = getSharedPreferences("cam_list", Context.MODE_PRIVATE).edit();
                        prefEditor.putInt("cam_error_" + cameraIndex, 1);
                        prefEditor.commit();

                        errorTime = System.currentTimeMillis();

                        if (frame.index == 411) {
                            showMessage(R.string.camera_number_error);
                        } else if (frame.index == 451) {
                            showMessage(R.string.connect_pass_error);
                        } else if (frame.index == 610) {
                            showMessage(R.string.connect_format_error);
                        }
                    } else {
                        if (screenState == 1) {
                            session.release();
                            session = null;
                        }
                        streamState = 1;
                        connectStart = System.currentTimeMillis();
                    }
                }

                updateConnectingIcon();
                break;

            // New picture size. In portrait the video is resized to fill the width with the
            // camera's aspect and is centred between the top bar and the two-bar button area. For
            // example 1280x720 on a 1080x1920 screen with barHeight 100 gives videoHeight 607 and
            // videoTop 100 + 1013 / 2 = 606. Landscape only records the size for the next
            // layoutViews.
            case 19: {
                int size = frame.index;
                if (videoSize != size) {
                    videoSize = size;
                    if (landscape == 0) {
                        int width = videoSize >> 16;
                        int height = videoSize & 0xFFFF;
                        videoHeight = height * screenWidth / width;
                        videoTop = barHeight + (screenHeight - barHeight * 3 - videoHeight) / 2;

                        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                                screenWidth, videoHeight, 0, videoTop);
                        videoView.setLayoutParams(params);
                        frameBox.setLayoutParams(params);
                        touchOverlay.setLayoutParams(params);

                        height = barHeight / 2;
                        statusPanel.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                screenWidth, height, 0, videoTop + videoHeight + height / 2));
                        configHintBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
                                screenWidth, height, 0, barHeight + height / 4));
                    }
                }
                break;
            }

            // First picture, handled only in the foreground. Live mode restores the controls and
            // slides the bars in when in portrait; in playback, mode 8 becomes 2.
            case 20:
                if (screenState <= 0) {
                    streamState = 4;
                    // A new picture clears any pending snapshot.
                    snapshotPath = null;

                    if (playbackMode == 0) {
                        if (hasConfig > 0) {
                            configButton.setVisibility(View.VISIBLE);
                        }
                        if (landscape == 0) {
                            if (hasConfig > 0) {
                                statusPanel.setVisibility(View.VISIBLE);
                            }
                        }
                        frameBox.setVisibility(View.VISIBLE);

                        updateControlButtons();

                        if (landscape == 0) {
                            topBarAnimState = 2;
                        }
                    } else {
                        if (playbackMode == 8) {
                            playbackMode = 2;
                        }
                        updatePlaybackButtons();
                    }

                    updateConnectingIcon();
                }
                break;

            // New alarm level, unacknowledged (alarmFlash equals the level): a nonzero level gets
            // the 0xFFFF0000 frame and the sound, and 0 gets the neutral frame.
            case 21:
                if (alarmLevel != frame.index) {
                    alarmLevel = frame.index;
                    alarmFlash = alarmLevel;
                    if (alarmLevel > 0) {
                        frameBox.setFrameStyle(0xFFFF0000, 10.0f);
                    } else {
                        frameBox.setFrameStyle(0xFF444444, 1.0f);
                    }

                    updateAlarmSound();
                }
                break;

            // Snapshot written. It is added to the media store, and copied as the camera's preview
            // picture only when none exists yet; the live snapshot button deletes the old preview
            // first, so it is replaced. A failed copy leaves no preview, so a later snapshot makes it.
            case 22: {
                // Clearing snapshotPath allows the next snapshot.
                snapshotPath = null;
                String path = frame.text;
                File file = new File(path);
                if (file.exists()) {
                    mediaScanner.scanFile(path, null);

                    // keep a copy as the camera's preview picture
                    String home = this.getFilesDir().getPath() + "/";
                    String cached = home + settings.account + ".jpg";

                    File f = new File(cached);
                    if (!f.exists()) {
                        try (FileInputStream in = new FileInputStream(path);
                             FileOutputStream out = new FileOutputStream(f)) {
                            byte[] buf = new byte[1024];
                            while (true) {
                                int n = in.read(buf);
                                if (n <= 0) {
                                    break;
                                }
                                out.write(buf, 0, n);
                            }
                        } catch (Exception e) {
                            f.delete();
                        }
                    }
                }

                // Ends the wide 0xFFFFFFFF frame set when the snapshot was requested.
                frameBox.setFrameStyle(0xFF444444, 1.0f);
                break;
            }

            // Another finished file path; it is only registered with the media scanner.
            case 23: {
                String path = frame.text;
                File file = new File(path);
                if (file.exists()) {
                    mediaScanner.scanFile(path, null);
                }
                break;
            }

            // The index carries the payload length.
            case 24:
                handlePacket(frame.payload, frame.index);
                break;

            case 48: {
                // Text reply; only ones starting "playback " go to parseCommand, which reads the
                // subcommand at offset 9.
                byte[] value = frame.text.getBytes();
                int length = value.length;
                if (ByteTimeUtil.compareBytesAt(value, 0, "playback ") == 0) {
                    parseCommand(value, length);
                }
                break;
            }

            default:
                break;
        }
    }


    /**
     * Handles "playback ..." replies, with the subcommand at buffer[9]. Each branch scans the
     * words after the first space: it runs to the next space, skips the spaces, then tests the
     * word at i against the known "key:" prefixes.
     */
    public void parseCommand(byte[] buffer, int length) {
        int i;


        // version: the first later word starting "quality:" sets qualityMask ("0,1" gives 3, "1"
        // gives 2, "0" gives 1) and refreshes the buttons; other words are skipped.
        if (ByteTimeUtil.compareBytesAt(buffer, 9, "version") == 0) {
            for (i = 9; i < length; i++) {
                if (buffer[i] != ' ') {
                    continue;
                }
                for (; i < length; i++) {
                    if (buffer[i] != ' ') {
                        break;
                    }
                }
                if (i == length) {
                    return;
                }
                if (ByteTimeUtil.compareBytesAt(buffer, i, "quality:") == 0) {
                    i += 8;
                    if (ByteTimeUtil.compareBytesAt(buffer, i, "0,1") == 0) {
                        qualityMask = 3;
                    } else if (ByteTimeUtil.compareBytesAt(buffer, i, "1") == 0) {
                        qualityMask = 2;
                    } else if (ByteTimeUtil.compareBytesAt(buffer, i, "0") == 0) {
                        qualityMask = 1;
                    }
                    updateControlButtons();
                    break;
                }
            }
            return;
        }

        // start is accepted only in mode 1. For example "playback start quality:1 from:10" sets
        // playbackQuality 1 and playbackTime 946684816, then mode 2, and speed 0 is requested. A
        // missing or zero from: means no data and gives mode 10.
        if (ByteTimeUtil.compareBytesAt(buffer, 9, "start") == 0) {
            if (playbackMode != 1) {
                return;
            }

            long alarmTime = 0;

            for (i = 9; i < length; i++) {
                if (buffer[i] != ' ') {
                    continue;
                }
                for (; i < length; i++) {
                    if (buffer[i] != ' ') {
                        break;
                    }
                }
                if (i == length) {
                    break;
                }

                // continue moves i into the matched word, and the outer loop then runs on to the
                // next space.
                if (ByteTimeUtil.compareBytesAt(buffer, i, "quality:0") == 0) {
                    playbackQuality = 0;
                    continue;
                } else if (ByteTimeUtil.compareBytesAt(buffer, i, "quality:1") == 0) {
                    playbackQuality = 1;
                    continue;
                }

                if (ByteTimeUtil.compareBytesAt(buffer, i, "from:") == 0) {
                    alarmTime = ByteTimeUtil.parseHex(buffer, i + 5);
                }
            }

            if (alarmTime > 0) {
                playbackTime = epochOffset + alarmTime;
                playbackMode = 2;

                updatePlaybackTime();
                updatePlaybackButtons();

                session.startPlayback("playback speed:0\0");
            } else {
                playbackMode = 10;
                showMessage(R.string.no_data_found);

                updateConnectingIcon();
                updatePlaybackButtons();
            }
            return;
        }


        // alarm: the alarm search has started, so mode 7 becomes 8.
        if (ByteTimeUtil.compareBytesAt(buffer, 9, "alarm") == 0) {
            if (playbackMode == 7) {
                playbackMode = 8;
                updatePlaybackButtons();
            }
            return;
        }

        // search: during an alarm search, time: moves the shown time.
        if (ByteTimeUtil.compareBytesAt(buffer, 9, "search") == 0) {
            if (playbackMode != 8) {
                return;
            }

            for (i = 9; i < length; i++) {
                if (buffer[i] != ' ') {
                    continue;
                }
                for (; i < length; i++) {
                    if (buffer[i] != ' ') {
                        break;
                    }
                }
                if (i == length) {
                    break;
                }

                if (ByteTimeUtil.compareBytesAt(buffer, i, "time:") == 0) {
                    i += 5;
                    playbackTime = epochOffset + ByteTimeUtil.parseHex(buffer, i);
                    updatePlaybackTime();
                    break;
                }
            }

            return;
        }

        // video: only while playing normally or fast with a picture showing. time:, alarm: and
        // caption: are read, and the caption runs to the end of the buffer. A changed alarm level
        // is shown with style 0xFFFF8080 and no sound.
        if (ByteTimeUtil.compareBytesAt(buffer, 9, "video") == 0) {
            if (streamState != 4) {
                return;
            }
            if (playbackMode != 2 && playbackMode != 3) {
                return;
            }

            int level = 0;

            for (i = 9; i < length; i++) {
                if (buffer[i] != ' ') {
                    continue;
                }
                for (; i < length; i++) {
                    if (buffer[i] != ' ') {
                        break;
                    }
                }
                if (i == length) {
                    break;
                }

                if (ByteTimeUtil.compareBytesAt(buffer, i, "time:") == 0) {
                    playbackTime = epochOffset + ByteTimeUtil.parseHex(buffer, i + 5);
                    updatePlaybackTime();
                    continue;
                }

                if (ByteTimeUtil.compareBytesAt(buffer, i, "alarm:") == 0) {
                    level = (int) ByteTimeUtil.parseHex(buffer, i + 6);
                    continue;
                }

                if (ByteTimeUtil.compareBytesAt(buffer, i, "caption:") == 0) {
                    try {
                        playbackCaption = new String(buffer, i + 8, length - (i + 8), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }

            if (alarmLevel != level) {
                alarmLevel = level;
                alarmFlash = 0;
                if (alarmLevel > 0) {
                    frameBox.setFrameStyle(0xFFFF8080, 10.0f);
                } else {
                    frameBox.setFrameStyle(0xFF444444, 1.0f);
                }
            }

            return;
        }


        // stop: in mode 9 the user stopped playback, and live video resumes when in the
        // foreground. Otherwise the camera ended playback or found no alarm, giving mode 10.
        if (ByteTimeUtil.compareBytesAt(buffer, 9, "stop") == 0) {
            if (playbackMode == 9) {
                streamState = 3;
                playbackMode = 0;
                streamFlags = 0;

                if (screenState == 0) {
                    lastQualityTime = System.currentTimeMillis();
                    qualityCurrent = landscape ^ 1;
                    session.selectChannel(qualityCurrent);

                    streamFlags = 4;
                    if ((capabilities & 0x0001) > 0) {
                        streamFlags = 5;
                    }
                    session.setStreamFlags(streamFlags);
                }
            } else {
                if (playbackMode == 8) {
                    showMessage(R.string.no_alarm_found);
                }

                playbackMode = 10;
                updateConnectingIcon();
                updatePlaybackButtons();
            }
        }
    }


    /**
     * Push to talk with one finger: down sets flags 6, and up or cancel returns to 5. Events with
     * more than one finger are left unhandled.
     */
    public boolean onMicTouch(MotionEvent event) {
        boolean handled;

        handled = true;

        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                micButton.setBackgroundResource(R.drawable.button_border_down);
                streamFlags = 6;
                session.setStreamFlags(streamFlags);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                micButton.setBackgroundResource(R.drawable.button_border_up);
                streamFlags = 5;
                session.setStreamFlags(streamFlags);
            }
        } else {
            handled = false;
        }

        return handled;
    }


    public void showTimePicker() {
        pickerView = getLayoutInflater().inflate(R.layout.picktime, rootLayout, false);
        rootLayout.addView(pickerView);

        monthPicker = (NumberPicker) pickerView.findViewById(R.id.date_month);
        dayPicker = (NumberPicker) pickerView.findViewById(R.id.date_mday);
        hourPicker = (NumberPicker) pickerView.findViewById(R.id.time_hour);
        minutePicker = (NumberPicker) pickerView.findViewById(R.id.time_min);
        secondPicker = (NumberPicker) pickerView.findViewById(R.id.time_sec);
        pickOkButton = (Button) pickerView.findViewById(R.id.select_time_ok);
        pickCancelButton = (Button) pickerView.findViewById(R.id.select_time_cancel);

        pickOkButton.setOnClickListener(this);
        pickCancelButton.setOnClickListener(this);

        // Months 0 to 11 match Calendar.MONTH and show month names. Days run 1 to 31 for every
        // month, and Calendar's default lenient mode rolls an impossible date such as day 31 of a
        // 30-day month into the next month.
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);

        String[] months = {getResources().getString(R.string.date_month_1), getResources().getString(R.string.date_month_2), getResources().getString(R.string.date_month_3), getResources().getString(R.string.date_month_4), getResources().getString(R.string.date_month_5), getResources().getString(R.string.date_month_6), getResources().getString(R.string.date_month_7), getResources().getString(R.string.date_month_8), getResources().getString(R.string.date_month_9), getResources().getString(R.string.date_month_10), getResources().getString(R.string.date_month_11), getResources().getString(R.string.date_month_12)};
        monthPicker.setDisplayedValues(months);

        // Portrait fills the space between the top bar and the button area; landscape leaves a
        // bar's width at each side.
        if (landscape == 0) {
            pickerView.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenHeight - barHeight * 3, 0, barHeight * 3 / 2));
        } else {
            pickerView.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth - barHeight * 2, screenHeight, barHeight, 0));
        }
    }


    /**
     * Inflates the settings overlay and binds its widgets to fields; Save and Cancel start hidden
     * until the -5 answer. The fields keep these views after the overlay is closed, which is why
     * handlePacket checks configView before using them.
     */
    public void showConfig() {
        configView = getLayoutInflater().inflate(R.layout.cam_config, rootLayout, false);
        rootLayout.addView(configView);

        configCancelButton = (Button) configView.findViewById(R.id.config_cancel);
        configSaveButton = (Button) configView.findViewById(R.id.config_save);

        configCancelButton.setOnClickListener(this);
        configSaveButton.setOnClickListener(this);
        configCancelButton.setVisibility(View.GONE);
        configSaveButton.setVisibility(View.GONE);

        configContent = configView.findViewById(R.id.config_content);

        motionSwitch = (Switch) configView.findViewById(R.id.config_alarm_motion_detect);
        voiceSwitch = (Switch) configView.findViewById(R.id.config_alarm_voice);


        recordingPanel = configView.findViewById(R.id.config_recording);
        recordingStatusText = (TextView) configView.findViewById(R.id.config_recording_status);
        recordOnAlarmSwitch = (Switch) configView.findViewById(R.id.config_recording_on_alarm);
        quality0Box = (CheckBox) configView.findViewById(R.id.config_recording_quality_0);
        quality1Box = (CheckBox) configView.findViewById(R.id.config_recording_quality_1);
        recordingSpaceText = (TextView) configView.findViewById(R.id.config_recording_space);
        // Space and usage start empty until the 110 answer arrives.
        recordingSpaceText.setText(null);
        recordingUsageBar = (ProgressBar) configView.findViewById(R.id.config_recording_usage);
        recordingUsageBar.setProgress(0);
        recordingFormatButton = (Button) configView.findViewById(R.id.config_recording_format);
        recordingFormatButton.setOnClickListener(this);


        wifiPanel = configView.findViewById(R.id.config_wifi);
        wifiClearButton = (Button) configView.findViewById(R.id.config_wifi_clear);
        wifiScanButton = (Button) configView.findViewById(R.id.config_wifi_ssid_scan);
        wifiSsidInput = (EditText) configView.findViewById(R.id.config_wifi_ssid);
        wifiPassInput = (EditText) configView.findViewById(R.id.config_wifi_pass);


        wifiClearButton.setOnClickListener(this);
        wifiScanButton.setOnClickListener(this);

        wifiListPanel = (LinearLayout) configView.findViewById(R.id.config_wifi_ssid_list_panel);
        wifiScanWaiting = (ImageView) wifiListPanel.findViewById(R.id.config_wifi_ssid_scan_waiting);
        wifiList = (LinearLayout) wifiListPanel.findViewById(R.id.config_wifi_ssid_list);


        passClearButton = (Button) configView.findViewById(R.id.config_pass_clear);
        masterPassInput = (EditText) configView.findViewById(R.id.config_master_pass);
        passItems = (LinearLayout) configView.findViewById(R.id.config_pass_items);
        newPassInput = (EditText) configView.findViewById(R.id.config_pass_new);
        passAddButton = (Button) configView.findViewById(R.id.config_pass_add);


        passClearButton.setOnClickListener(this);
        passAddButton.setOnClickListener(this);


        advancedNameInput = (EditText) configView.findViewById(R.id.config_advanced_name);
        advancedTimeText = (TextView) configView.findViewById(R.id.config_advanced_time);
        advancedTimeAdjustButton = (Button) configView.findViewById(R.id.config_advanced_time_adjust);
        lampFreq50 = (RadioButton) configView.findViewById(R.id.config_advanced_lampfreq_50);
        lampFreq60 = (RadioButton) configView.findViewById(R.id.config_advanced_lampfreq_60);

        advancedTimeAdjustButton.setOnClickListener(this);

    }


    /**
     * Recomputes every position from the current orientation, the screen and the top bar size. It
     * runs from tick after orientationChanged is set, when the top bar already has a height.
     */
    public void layoutViews() {
        // screenWidth is 0 only before the first call, so the icons are sized once, on that call.
        boolean firstRun = (screenWidth == 0);

        int orientation = getResources().getConfiguration().orientation;
        landscape = orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        barHeight = topBar.getHeight();

        int width = videoSize >> 16;
        int height = videoSize & 0xFFFF;

        // Portrait: full width, height from the aspect ratio, centred in the space left after the
        // top bar and the two-bar button area (screenHeight minus 3 bars). Landscape overrides
        // this with the full screen.
        videoHeight = height * screenWidth / width;
        videoTop = barHeight + (screenHeight - barHeight * 3 - videoHeight) / 2;
        if (landscape == 1) {
            videoHeight = screenHeight;
            videoTop = 0;
        }

        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(screenWidth, videoHeight, 0, videoTop);
        videoView.setLayoutParams(params);
        frameBox.setLayoutParams(params);
        touchOverlay.setLayoutParams(params);

        height = barHeight / 2;
        // The status panel is half a bar high and sits half its height below the video; the hint
        // bar sits a quarter of its height below the top bar.
        statusPanel.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, height, 0, videoTop + videoHeight + height / 2));
        configHintBar.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, height, 0, barHeight + height / 4));

        width = barHeight / 2;
        height = barHeight / 2;
        int x = (screenWidth - width) / 2;
        int y = videoTop + (videoHeight - height) / 2;
        connectingIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));

        // The config button shows only in live mode with config support; the status panel also
        // needs portrait, and otherwise the hint bar is hidden too.
        if (hasConfig > 0 && playbackMode == 0) {
            configButton.setVisibility(View.VISIBLE);
        } else {
            configButton.setVisibility(View.GONE);
        }

        if (landscape == 0 && hasConfig > 0 && playbackMode == 0) {
            statusPanel.setVisibility(View.VISIBLE);
        } else {
            configHintBar.setVisibility(View.GONE);
            statusPanel.setVisibility(View.GONE);
        }

        updateConnectingIcon();
        updatePlaybackTime();
        layoutMessage();

        // Any running slide is stopped and the bars are placed at their end positions: shown in
        // portrait, hidden in landscape or while the picker is open.
        topBarAnimState = 0;

        topBarOffset = (landscape == 1 || pickerView != null) ? 0 : barHeight;
        topBar.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, barHeight, 0, topBarOffset - barHeight));
        buttonBar.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, barHeight * 2, 0, screenHeight - topBarOffset * 2));
        playbackButtonBar.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, barHeight * 5 / 4, 0, screenHeight - topBarOffset * 5 / 4));

        // Icons are sized from barHeight; the snapshot drawable is shared by both snapshot
        // buttons.
        if (firstRun) {
            Drawable lock = this.getResources().getDrawable(R.drawable.lock);
            lock.setBounds(0, 0, barHeight / 2, barHeight / 2);
            lockButton.setCompoundDrawables(lock, null, null, null);

            Drawable snapshot = this.getResources().getDrawable(R.drawable.snapshot);
            snapshot.setBounds(0, 0, barHeight / 2, barHeight / 2);
            snapshotButton.setCompoundDrawables(snapshot, null, null, null);
            pbSnapshotButton.setCompoundDrawables(null, snapshot, null, null);

            Drawable mic = this.getResources().getDrawable(R.drawable.mic);
            mic.setBounds(0, 0, barHeight, barHeight);
            micButton.setCompoundDrawables(null, mic, null, null);

            Drawable config = this.getResources().getDrawable(R.drawable.config);
            config.setBounds(0, 0, barHeight / 2, barHeight / 2);
            configButton.setCompoundDrawables(config, null, null, null);

            Drawable playback = this.getResources().getDrawable(R.drawable.playback);
            playback.setBounds(0, 0, barHeight / 2, barHeight / 2);
            playbackButton.setCompoundDrawables(playback, null, null, null);

            Drawable play = this.getResources().getDrawable(R.drawable.play);
            play.setBounds(0, 0, barHeight / 2, barHeight / 2);
            pbPlayButton.setCompoundDrawables(null, play, null, null);

            Drawable fast = this.getResources().getDrawable(R.drawable.fast);
            fast.setBounds(0, 0, barHeight / 2, barHeight / 2);
            pbFastButton.setCompoundDrawables(null, fast, null, null);

            Drawable pause = this.getResources().getDrawable(R.drawable.pause);
            pause.setBounds(0, 0, barHeight / 2, barHeight / 2);
            pbPauseButton.setCompoundDrawables(null, pause, null, null);

            Drawable alarm = this.getResources().getDrawable(R.drawable.alarm);
            alarm.setBounds(0, 0, barHeight / 2, barHeight / 2);
            pbAlarmButton.setCompoundDrawables(null, alarm, null, null);
        }
        // The top bar becomes visible only now that it has a position.
        topBar.setVisibility(View.VISIBLE);

        // An open picker is placed again for the new orientation, the same way showTimePicker
        // places it.
        if (pickerView != null) {
            if (landscape == 0) {
                pickerView.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenHeight - barHeight * 3, 0, barHeight * 3 / 2));
            } else {
                pickerView.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth - barHeight * 2, screenHeight, barHeight, 0));
            }
        }


    }

    /**
     * Dispatches by view, in an order that matters: the picker buttons first, then a block while
     * the picker is open, then navigation and config buttons, then config list rows, then the
     * control bars. Clicks during a bar slide are dropped, and any click acknowledges a flashing
     * alarm.
     */
    @Override
    public void onClick(View view) {
        if (topBarAnimState > 0) {
            return;
        }

        if (alarmLevel > 0 && alarmFlash > 0) {
            frameBox.setFrameStyle(0xFFFF8080, 10.0f);
            alarmFlash = 0;
            updateAlarmSound();
        }

        // The values are read before the picker is closed through the cancel handler.
        if (view == pickOkButton) {
            int month = monthPicker.getValue();
            int day = dayPicker.getValue();
            int hour = hourPicker.getValue();
            int minute = minutePicker.getValue();
            int second = secondPicker.getValue();

            onClick(pickCancelButton);

            Date nowTime = Calendar.getInstance().getTime();
            long nowStamp = nowTime.getTime();

            int nowYear = Calendar.getInstance().get(Calendar.YEAR);

            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(Calendar.YEAR, nowYear);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            Date selectedTime = calendar.getTime();
            long selectedStamp = selectedTime.getTime();

            // a time in the future means the same date last year
            if ((selectedStamp - nowStamp) > 0) {
                calendar.clear();
                calendar.set(Calendar.YEAR, nowYear - 1);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                selectedTime = calendar.getTime();
                selectedStamp = selectedTime.getTime();
            }

            // Stored in seconds, the unit playbackTime uses.
            playbackTime = selectedStamp / 1000;
            startPlayback();
        } else if (view == pickCancelButton) {
            rootLayout.removeView(pickerView);
            pickerView = null;

            // Portrait slides the bars back in; in landscape they stay hidden.
            if (landscape == 0) {
                topBarAnimState = 2;
            }
        } else if (pickerView != null) {
            return;
        } else if (view == backButton) {
            // In live mode back closes the screen; in playback it returns to live video.
            if (playbackMode == 0) {
                requestClose();
            } else {
                stopPlayback();
            }
        } else if (view == configButton) {
            // Live video is stopped (streamState 3, stream flags 0) while the config view is open;
            // cancel restores it.
            configHintBar.setVisibility(View.GONE);
            streamState = 3;
            streamFlags = 0;
            session.setStreamFlags(streamFlags);
            showConfig();
            requestConfig();
        } else if (view == configSaveButton) {
            sendConfigChanges();
        } else if (view == configCancelButton) {
            // Closing the config view: live video returns only while streamState is still 3, with
            // flags 4, or 5 when capability bit 0x0001 is set.
            rootLayout.removeView(configView);
            configView = null;

            if (streamState == 3) {
                streamFlags = 4;

                if ((capabilities & 0x0001) > 0) {
                    streamFlags = 5;
                }

                session.setStreamFlags(streamFlags);
                updateConnectingIcon();
            }
        } else if (view == recordingFormatButton) {
            // Format: the button is disabled at once and the status query is sent again; the 109
            // answer enables the button once byte 4 reports that no format is running.
            recordingFormatButton.setEnabled(false);

            byte[] data = new byte[8];
            data[0] = -128;
            data[1] = 111;
            data[2] = 111;
            session.sendData(data, 3);

            data = new byte[8];
            data[0] = -128;
            data[1] = 109;
            session.sendData(data, 2);
        } else if (view == wifiClearButton) {
            wifiSsidInput.setText(null);
            wifiPassInput.setText(null);
            wifiListPanel.setVisibility(View.GONE);
        } else if (view == wifiScanButton) {
            // The scan button toggles the list panel. An AP camera is joined by the phone, so the
            // phone scans; otherwise the camera is asked to scan (46) and is then sent -4, whose
            // answer stops the spinner.
            if (wifiListPanel.getVisibility() == View.VISIBLE) {
                wifiListPanel.setVisibility(View.GONE);
                return;
            }

            if (isApDevice == 1) {
                startWifiScan();
            } else {
                byte[] data = new byte[8];
                data[0] = -128;
                data[1] = 46;
                session.sendData(data, 2);

                data = new byte[8];
                data[0] = -128;
                data[1] = -4;
                session.sendData(data, 2);
            }

            wifiListPanel.setVisibility(View.VISIBLE);
            wifiScanWaiting.setVisibility(View.VISIBLE);
            wifiScanWaiting.setAnimation(spinAnimation);
            wifiList.setVisibility(View.GONE);
        } else if (view == passClearButton) {
            // Clear removes every row by deleting index 0 count times, and hides the entry box.
            int count = passItems.getChildCount();
            for (int i = 0; i < count; i++) {
                passItems.removeViewAt(0);
            }

            newPassInput.setText(null);
            newPassInput.setVisibility(View.INVISIBLE);
        } else if (view == passAddButton) {
            String value = newPassInput.getText().toString();

            // Add with an empty box toggles the entry box; with text it appends a row whose delete
            // button reports back to onClick.
            if (value == null || value.length() == 0) {
                if (newPassInput.getVisibility() == View.VISIBLE) {
                    newPassInput.setVisibility(View.INVISIBLE);
                } else {
                    newPassInput.setVisibility(View.VISIBLE);
                }
            } else {
                View item = getLayoutInflater().inflate(R.layout.cam_config_pass_item, passItems, false);
                passItems.addView(item);
                TextView text = (TextView) item.findViewById(R.id.config_pass_txt);
                text.setText(value);
                Button button = (Button) item.findViewById(R.id.config_pass_del);
                button.setOnClickListener(this);
                newPassInput.setText(null);
            }
        } else if (configView != null) {
            // Any other click while config is open may be an SSID row or a password delete button,
            // found by scanning the rows; an unmatched view falls through to the checks below.
            if (wifiEnabled > 0) {
                if (wifiList.getVisibility() == View.VISIBLE) {
                    int count = wifiList.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View item = wifiList.getChildAt(i);
                        Button button = (Button) item.findViewById(R.id.ssid);

                        if (view == button) {
                            String value = button.getText().toString();

                            wifiSsidInput.setText(value);
                            wifiListPanel.setVisibility(View.GONE);
                            return;
                        }
                    }
                }
            }


            // Removes the row whose delete button was clicked.
            int count = passItems.getChildCount();
            for (int i = 0; i < count; i++) {
                View item = passItems.getChildAt(i);
                Button button = (Button) item.findViewById(R.id.config_pass_del);

                if (view == button) {
                    passItems.removeViewAt(i);
                    return;
                }
            }
        }

        // Sets the camera clock from the phone: seconds since 2000 as four little-endian bytes,
        // then a query so the shown time refreshes. For example 0x12345678 is sent as 0x78, 0x56,
        // 0x34, 0x12.
        if (view == advancedTimeAdjustButton) {
            Date nowTime = Calendar.getInstance().getTime();
            long nowStamp = nowTime.getTime();

            long seconds = nowStamp / 1000 - epochOffset;

            byte[] data = new byte[8];
            data[0] = -128;
            data[1] = 53;
            data[2] = (byte) (seconds & 0x00000000000000FFL);
            data[3] = (byte) ((seconds & 0x000000000000FF00L) >> 8);
            data[4] = (byte) ((seconds & 0x0000000000FF0000L) >> 16);
            data[5] = (byte) ((seconds & 0xFFFFFFFFFF000000L) >> 24);
            session.sendData(data, 6);


            data = new byte[8];
            data[0] = -128;
            data[1] = 53;
            session.sendData(data, 2);
        }

        // Sends the opposite of lockState, then asks again so the label and icon update from the
        // answer.
        if (view == lockButton) {
            if (lockState == 1) {
                byte[] data = new byte[8];
                data[0] = -128;
                data[1] = 80;
                data[2] = 0;
                session.sendData(data, 3);
            } else {
                byte[] data = new byte[8];
                data[0] = -128;
                data[1] = 80;
                data[2] = 1;
                session.sendData(data, 3);
            }

            byte[] data = new byte[8];
            data[0] = -128;
            data[1] = 80;
            session.sendData(data, 2);

            return;
        }

        // A snapshot needs the media scanner connected and no snapshot pending. Files go in
        // p2pcamera/<display name> on external storage and are named from the time shown (the
        // playback time during playback); nothing is taken when a file with that name already
        // exists.
        if (view == snapshotButton || view == pbSnapshotButton) {
            if (!mediaScanner.isConnected()) {
                return;
            }

            if (snapshotPath != null) {
                return;
            }

            File file;

            String album = Environment.getExternalStorageDirectory().getPath() + "/p2pcamera";
            file = new File(album);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception e) {
                }
            }

            album = album + "/" + settings.getDisplayName();
            file = new File(album);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception e) {
                }
            }

            Date currentTime;
            if (playbackMode > 0) {
                currentTime = new Date(playbackTime * 1000L);
            } else {
                currentTime = new Date();
            }

            String path = album + "/" + ByteTimeUtil.formatStamp(currentTime.getTime()) + " snapshot.jpg";

            // Only the live button replaces the preview: the old one is deleted, so kind 22 copies
            // the new picture.
            if (view == snapshotButton) {
                String dir = getFilesDir().getPath() + "/";
                String previewPhoto = dir + settings.account + ".jpg";
                File full = new File(previewPhoto);
                if (full.exists()) {
                    full.delete();
                }
            }

            File f = new File(path);
            if (!f.exists()) {
                // Wide frame style kept until kind 22 reports the file.
                frameBox.setFrameStyle(0xFFFFFFFF, 50.0f);
                snapshotPath = path;
                session.takeSnapshot(path);
            }

            return;
        }

        // The mic is handled in onTouch, so a click does nothing.
        if (view == micButton) {
            return;
        }

        if (view == rotateButton) {
            // Flips between rotation 0 and 1; the new value is stored by saveSettings on pause.
            settings.rotation = settings.rotation ^ 1;
            session.rotateSurface(settings.rotation);
            return;
        }

        // Opens the picker preset to the last playback time, or to now when there is none, and
        // slides the bars out.
        if (view == playbackButton) {
            configHintBar.setVisibility(View.GONE);
            showTimePicker();

            Calendar calendar = Calendar.getInstance();
            if (playbackTime > 0) {
                calendar.setTime(new Date(playbackTime * 1000));
            }
            monthPicker.setValue(calendar.get(Calendar.MONTH));
            dayPicker.setValue(calendar.get(Calendar.DATE));
            hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
            minutePicker.setValue(calendar.get(Calendar.MINUTE));
            secondPicker.setValue(calendar.get(Calendar.SECOND));

            topBarAnimState = 1;
            return;
        }

        // Play, fast, alarm search and pause each set a mode and send the matching text command;
        // in landscape the bars slide out afterwards.
        if (view == pbPlayButton) {
            playbackMode = 2;
            updatePlaybackButtons();
            session.startPlayback("playback speed:0\0");
            if (landscape == 1) {
                topBarAnimState = 1;
            }
            return;
        }

        if (view == pbFastButton) {
            playbackMode = 3;
            updatePlaybackButtons();
            session.startPlayback("playback speed:1\0");
            if (landscape == 1) {
                topBarAnimState = 1;
            }
            return;
        }

        // Alarm search stops the picture (streamState 3) until kind 20 arrives; parseCommand then
        // moves mode 7 to 8, and search replies move the shown time.
        if (view == pbAlarmButton) {
            alarmLevel = 0;
            alarmFlash = 0;
            updateAlarmSound();

            frameBox.setFrameStyle(0xFF444444, 1.0f);

            streamState = 3;
            playbackMode = 7;

            updateConnectingIcon();
            updatePlaybackButtons();
            session.startPlayback("playback alarm\0");
            if (landscape == 1) {
                topBarAnimState = 1;
            }
            return;
        }

        // Pause clears the alarm before pausing.
        if (view == pbPauseButton) {
            alarmLevel = 0;
            alarmFlash = 0;
            updateAlarmSound();

            frameBox.setFrameStyle(0xFF444444, 1.0f);

            playbackMode = 4;
            updateConnectingIcon();
            updatePlaybackButtons();
            session.startPlayback("playback pause\0");
            return;
        }
    }

    /**
     * Only records the new orientation; tick lays the views out again on its next call.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        int orientation = config.orientation;
        int val = orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;

        if (landscape != val) {
            landscape = val;
            orientationChanged = 1;
        }
    }


    /**
     * Settings are loaded before setupViews because the caption uses the name, and the session and
     * overlay fields are cleared after it. screenState starts at 1, so the first focus runs the
     * foreground start in tick; a missing WifiManager turns off the AP path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cam_view);

        screenHeight = 0;
        screenWidth = 0;
        landscape = 0;
        orientationChanged = 0;
        // Default video size for the first layoutViews, used until kind 19 reports one.
        videoSize = 83886800;

        mediaScanner = new MediaScannerConnection(this, this);
        mediaScanner.connect();

        settings = new AccountInfo();

        Intent intent = getIntent();
        // cam_n is a string extra, parsed as an int.
        cameraIndex = Integer.parseInt(intent.getStringExtra("cam_n"));
        startSsid = intent.getStringExtra("cam_ssid");
        apRetryCount = 0;
        previousSsid = null;
        loadSettings();

        connectState = 0;
        screenState = 1;
        hasConfig = 0;
        apPromptState = 0;
        streamState = 0;
        capabilities = 0;
        streamFlags = 0;
        alarmLevel = 0;
        alarmTick = 0;
        alarmFlash = 0;
        playbackMode = 0;
        qualityMask = 0;
        playbackQuality = 0;
        playbackTime = 0;
        playbackCaption = null;
        errorTime = 0;
        uiHandler = new ViewHandler(this);

        setupViews();

        refreshTimer = null;
        session = null;
        alarmPlayer = null;
        pickerView = null;
        configView = null;

        wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        wifiScanReceiver = new ViewScanReceiver(this);
        wifiScanState = 0;

        if (wifiManager == null) {
            startSsid = null;
        }

    }


    /**
     * Unregisters the scan receiver only if it was registered, then cancels the timer, releases
     * the session and disconnects the media scanner.
     */
    @Override
    public void onDestroy() {
        if (wifiScanState > 0) {
            unregisterReceiver(wifiScanReceiver);
        }

        wifiManager = null;
        wifiScanReceiver = null;

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (session != null) {
            session.release();
            session = null;
        }

        mediaScanner.disconnect();
        mediaScanner = null;

        uiHandler = null;
        super.onDestroy();
    }

    /**
     * Each gain of focus schedules a layout pass, which also performs the foreground start when
     * screenState is 1.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            orientationChanged = 1;
        }
    }

    /**
     * Back with config open presses Cancel, but only once Cancel is visible. During active
     * playback it returns to live, and otherwise it closes the screen. Repeats are ignored, and
     * the key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (configView != null) {
                if (configCancelButton.getVisibility() == View.VISIBLE) {
                    onClick(configCancelButton);
                }
            } else if (playbackMode > 0 && playbackMode != 9) {
                stopPlayback();
            } else {
                requestClose();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores settings, closes the picker and acknowledges a flashing alarm, then steps down from
     * the foreground; the tick timer keeps running.
     */
    @Override
    public void onPause() {
        saveSettings();

        if (pickerView != null) {
            onClick(pickCancelButton);
        }

        if (alarmLevel > 0 && alarmFlash > 0) {
            frameBox.setFrameStyle(0xFFFF8080, 10.0f);
            alarmFlash = 0;
            updateAlarmSound();
        }

        if (screenState == 0) {
            screenState = 1;

            // Never started: screenState 2. Waiting: back to idle, so the resume starts again.
            // Connecting: disconnect. Live: the stream is stopped, the surface detached and
            // streamState set to 3, so the resume restarts the picture. Playback not already
            // stopping: stopPlayback.
            if (streamState == 0) {
                screenState = 2;
            }

            else if (streamState == 1) {
                streamState = 0;
            } else if (streamState == 2) {
                session.disconnect();
            } else if (streamState == 3 || streamState == 4) {
                if (playbackMode == 0) {
                    streamState = 3;
                    streamFlags = 0;
                    session.setStreamFlags(streamFlags);
                    session.setSurface(null);
                } else {
                    if (playbackMode < 9 || playbackMode == 10) {
                        stopPlayback();
                    }
                }
            }
        }

        super.onPause();
    }


    /**
     * Starts the timer if none exists and acknowledges a flashing alarm.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (refreshTimer == null) {
            startRefreshTimer();
        }

        if (alarmLevel > 0 && alarmFlash > 0) {
            frameBox.setFrameStyle(0xFFFF8080, 10.0f);
            alarmFlash = 0;
            updateAlarmSound();
        }
    }


    @Override
    public void onMediaScannerConnected() {
    }


    @Override
    public void onScanCompleted(String path, Uri uri) {
    }


    /**
     * Gestures on the video overlay and the mic button. Every touch is consumed and ignored while
     * the picker is open or the bars slide.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (pickerView != null) {
            return true;
        }

        if (topBarAnimState > 0) {
            return true;
        }

        boolean handled = true;

        if (view == micButton) {
            handled = onMicTouch(event);
            return handled;
        }

        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchState = 1;

                touchStartTime = System.currentTimeMillis();

                touchStartX = (int) event.getX();
                touchStartY = (int) event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchState == 1 || touchState == 2) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int dx = x - touchStartX;
                    int dy = y - touchStartY;

                    // Thresholds scale with the screen: on 1080x1920, h is 67 and v is 120, so a
                    // drag starts past 67 or 120 px and moves the camera past 134 or 240 px.
                    // Horizontal is tested before vertical, and state 3 allows only one move per
                    // drag.
                    int h = screenWidth / 16;
                    int v = screenHeight / 16;

                    if (touchState == 1 && (dx > h || -dx > h || dy > v || -dy > v)) {
                        touchState = 2;
                        updateTopBar(1);
                    }

                    if (touchState == 2) {
                        h = h * 2;
                        v = v * 2;

                        // a long drag moves the camera
                        if (dx > h || -dx > h || dy > v || -dy > v) {
                            touchState = 3;

                            // The camera moves only while a picture shows, but state 3 is reached
                            // anyway.
                            if (streamState == 4) {
                                if (dx > h) {
                                    // With the picture rotated (rotation 1) the directions are
                                    // mirrored, so the camera still moves the way the finger does.
                                    if (settings.rotation > 0) {
                                        session.moveCamera(15, 4);
                                    } else {
                                        session.moveCamera(14, 4);
                                    }
                                } else if (-dx > h) {
                                    if (settings.rotation > 0) {
                                        session.moveCamera(14, 4);
                                    } else {
                                        session.moveCamera(15, 4);
                                    }
                                } else if (dy > v) {
                                    if (settings.rotation > 0) {
                                        session.moveCamera(12, 4);
                                    } else {
                                        session.moveCamera(13, 4);
                                    }
                                } else if (-dy > v) {
                                    if (settings.rotation > 0) {
                                        session.moveCamera(13, 4);
                                    } else {
                                        session.moveCamera(12, 4);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap without a drag toggles the bars; releasing after a move or zoom sends
                // moveCamera(1, 0).
                if (touchState == 1) {
                    updateTopBar(0);
                } else if (touchState == 3) {
                    if (streamState == 4) {
                        session.moveCamera(1, 0);
                    }
                } else if (touchState == 18) {
                    // A pinch usually ends with the last finger lifting as a one-pointer
                    // ACTION_UP, since lifting the first finger is reported as ACTION_POINTER_UP,
                    // so the zoom states are stopped here too.
                    if (streamState == 4) {
                        session.moveCamera(1, 0);
                    }
                } else if (touchState == 19) {
                    if (streamState == 4) {
                        session.moveCamera(1, 0);
                    }
                }

                touchState = 0;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On cancel, state 3 is stopped only with a picture showing, while states 18 and
                // 19 are stopped regardless.
                if (touchState == 3) {
                    if (streamState == 4) {
                        session.moveCamera(1, 0);
                    }
                } else if (touchState == 18) {
                    session.moveCamera(1, 0);
                } else if (touchState == 19) {
                    session.moveCamera(1, 0);
                }

                touchState = 0;
            }
        } else if (event.getPointerCount() == 2) {
            // Two-finger gestures are ignored without a picture.
            if (streamState != 4) {
                return handled;
            }

            // The first two-finger event replaces any one-finger state and hides landscape bars.
            if (touchState < 16) {
                updateTopBar(1);
                touchState = 16;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return handled;
            }

            // pinch: spreading or closing the fingers zooms
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchState == 16) {
                    touchState = 17;

                    // The first move sets the baseline that later moves are compared against.
                    int dx = (int) (event.getX(0) - event.getX(1));
                    int dy = (int) (event.getY(0) - event.getY(1));
                    pinchDistance = dx * dx + dy * dy;
                } else if (touchState == 17) {
                    int dx = (int) (event.getX(0) - event.getX(1));
                    int dy = (int) (event.getY(0) - event.getY(1));
                    int distance = dx * dx + dy * dy;

                    // The tolerance scales with the screen: on 1080x1920 it is 135² + 240² =
                    // 75825. Fingers 200 px apart (40000) must spread to beyond about 340 px
                    // (115825) to zoom in.
                    int h = screenWidth / 8;
                    int v = screenHeight / 8;
                    int tolerance = h * h + v * v;

                    // One zoom command per pinch: states 18 and 19 make no further comparisons.
                    if (distance > pinchDistance + tolerance) {
                        touchState = 18;
                        session.moveCamera(11, 0);
                    } else if (distance < pinchDistance - tolerance) {
                        touchState = 19;
                        session.moveCamera(10, 0);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Stops the zoom when the fingers leave.
                if (touchState == 18) {
                    session.moveCamera(1, 0);
                } else if (touchState == 19) {
                    session.moveCamera(1, 0);
                }

                touchState = 0;
            }
        }

        return handled;
    }
}
