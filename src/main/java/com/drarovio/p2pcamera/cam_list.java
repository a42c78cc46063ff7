/*
 * Shows up to 256 cameras as rows in a scroll view. A tap opens a camera, a long press picks a row
 * up to drag it, and a row can slide open for deletion; cameras reported by scan lines are merged
 * into the list. Slots load from the "cam_list" preferences in onCreate and are written back by
 * saveCameras, under their current slot numbers, before another screen opens or on pause. A 20 ms
 * timer posts through CamListHandler to animateItems, which turns held presses into drags and
 * steps panel slides; the touch handlers only set state. Rows are built lazily once window focus
 * provides sizes, and until then itemWidth and itemHeight stay 0.
 */
package com.drarovio.p2pcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;

public class cam_list extends Activity implements View.OnClickListener, View.OnTouchListener
{
    private CameraDiscovery scanner;
    private CameraScanReceiver scanReceiver;
    /**
     * 0 until startScan registers the scan receiver, after which it is set to 2. onDestroy
     * unregisters only when the value is above 0.
     */
    int receiverState;
    /**
     * 1 from creation until the window first gains focus, while another screen is being opened,
     * and while paused. animateItems does nothing while it is set.
     */
    int launching;
    Handler uiHandler;
    /**
     * Created in onResume by startUpdates; onPause cancels it and drops it.
     */
    private Timer timer;
    /**
     * Always holds maxCameras non-null entries after loadCameras. A slot is free when both name
     * and account are null. The rowState field of each entry drives its row: 0 at rest, 1 sliding
     * open, 2 open, 3 sliding closed, 4 sliding out for deletion.
     */
    private AccountInfo cameras[];
    // 65536 means the list is unchanged since loading and needs no saving
    private int dirty;
    private Button searchButton;
    private Button addButton;
    private Button aboutButton;
    private ScrollView scrollView;
    private AbsoluteLayout listLayout;
    /**
     * Per-slot views, all null until createItemView inflates that slot's row. setupViews allocates
     * these arrays.
     */
    private View itemViews[];
    private View backgroundViews[];
    private View panelViews[];
    private View touchViews[];
    private View buttonViews[];
    private FrameBox frameBoxes[];
    /**
     * Row width and height in pixels, taken on first focus. 0 means rows cannot be built yet, and
     * handleScanLine checks this before drawing.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Each pending index holds a slot number plus one, so 0 means none. onResume and animateItems
     * read these values and clear them.
     */
    private int pendingEditIndex;
    private int pendingViewIndex;
    private int pendingErrorIndex;
    // 0 idle, 1 pressed, 2 long pressed, 3 ignored until release, 4 dragging
    private long touchState;
    /**
     * Slot under the latest gesture, read by animateItems for the long-press check.
     */
    private int touchedIndex;
    private long touchDownTime;
    /**
     * Touch-down point in list layout coordinates, used to measure drift and drag distance.
     */
    private int touchDownX;
    private int touchDownY;
    private final int maxCameras = 256;
    WifiManager wifi;

    /**
     * Builds all 256 entries from preferences, with each key suffixed by its slot number. Missing
     * keys leave the strings null and rotation 0.
     */
    private void loadCameras()
    {
        SharedPreferences source = getSharedPreferences("cam_list", MODE_PRIVATE);
        cameras = new AccountInfo[maxCameras];
        for (int i = 0; i < maxCameras; ++i)
        {
            cameras[i] = new AccountInfo();
            cameras[i].reset();
            cameras[i].name = source.getString("cam_name_" + i, null);
            cameras[i].account = source.getString("cam_id_" + i, null);
            cameras[i].password = source.getString("cam_pass_" + i, null);
            cameras[i].rotation = source.getInt("cam_rotate_"+i,0);
        }
        // The loaded state matches storage, so saveCameras writes nothing until some change sets
        // dirty to 0.
        dirty = 65536;
        // Delete stored photos that belong to no listed camera
        String appFilesDirPath = getFilesDir().getPath()+"/";
        File appFilesDir = new File(appFilesDirPath);
        String fileArray[] = appFilesDir.list();
        for (int i = 0; i < fileArray.length; ++i)
        {
            String currFileName = fileArray[i];
            // Only names ending in .jpg are considered; other files stay.
            if (currFileName.substring(currFileName.length()-4).equals(".jpg") == true)
            {
                boolean cameraMatchFound = false;
                for (int a = 0; a < maxCameras; ++a)
                {
                    String photoFileName = cameras[a].account+".jpg";
                    if (photoFileName.equals(currFileName) == true)
                    {
                        cameraMatchFound = true;
                    }
                }
                if (cameraMatchFound == false)
                {
                    File f = new File(appFilesDirPath+"/"+currFileName);
                    if (f.exists())
                    {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Inflates a slot's row once and places it at a fixed position: with itemHeight 120, slot 3
     * sits at y 360. The row never moves with its data; reordering swaps AccountInfo entries
     * between slots and rebinds the rows instead.
     */
    private void createItemView(int index)
    {
        if (itemViews[index] == null)
        {
            itemViews[index] = LayoutInflater.from(this).inflate(R.layout.cam_list_item, null);
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(itemWidth, itemHeight, 0, itemHeight*index);
            listLayout.addView(itemViews[index], params);
            backgroundViews[index] = itemViews[index].findViewById(R.id.backg);
            panelViews[index] = itemViews[index].findViewById(R.id.panel);
            frameBoxes[index] = (FrameBox)(itemViews[index].findViewById(R.id.frame));
            // Red 5 px outline, hidden until a long press picks the row up.
            frameBoxes[index].setFrameStyle(0xffff0000, 5.0f);
            frameBoxes[index].setVisibility(View.GONE);
            buttonViews[index] = itemViews[index].findViewById(R.id.buttons);
            // Only the touch area gets the touch listener; the remove and delete buttons report
            // through onClick.
            touchViews[index] = itemViews[index].findViewById(R.id.touch);
            touchViews[index].setOnTouchListener(this);
            ImageButton removeButton = (ImageButton)itemViews[index].findViewById(R.id.remove);
            removeButton.setOnClickListener(this);
            Button deleteButton = (Button)itemViews[index].findViewById(R.id.delete);
            deleteButton.setOnClickListener(this);
        }
    }

    /**
     * Static entry point that lets CamListHandler reach the private handleScanLine.
     */
    static void deliverScanLine(cam_list owner, String command)
    {
        owner.handleScanLine(command);
    }

    // Line format: "<ip> <camera id> [<name or ssid>]"
    private void handleScanLine(String command)
    {
        int a;
        String parts[] = command.split(" ");
        // Lines with fewer than two fields are ignored.
        if ((parts.length == 0) || (parts.length == 1))
        {
            return;
        }
        String ip = parts[0];
        String account = parts[1];
        String name = null;
        String ssid = null;
        if (parts.length > 2)
        {
            int spaceCount = 0;
            for (a = 0; a < command.length(); ++a)
            {
                if (command.charAt(a) == ' ')
                {
                    ++spaceCount;
                    if (spaceCount == 2)
                    {
                        ssid = command.substring(a+1);
                        break;
                    }
                }
            }
        }
        // For 0.0.0.0 the trailing text is an SSID; the fixed address is used only while connected to it
        if (ip.equals("0.0.0.0") == true)
        {
            // getSSID wraps a UTF-8 network name in double quotes, so the scanned name is quoted
            // before comparing; Cam1 is compared as "Cam1" with its quotes.
            String currentSSID = wifi.getConnectionInfo().getSSID();
            if (("\"" + ssid + "\"").equals(currentSSID) == true)
            {
                ip = "192.168.250.1";
            }
            else
            {
                ip = null;
            }
        }
        else
        {
            // For any other address the trailing text is the camera's name, and no SSID is kept.
            name = ssid;
            ssid = null;
        }
        // For a known account, the address is replaced on every line, and is null if the SSID did
        // not match. Only a name change marks the list dirty, because the address and the SSID are
        // never saved.
        for (a = 0; a < maxCameras; ++a)
        {
            // Matching is by account only, and the first slot with that account wins.
            if (account.equals(cameras[a].account) == true)
            {
                cameras[a].ip = ip;
                boolean nameChanged = false;
                if ((name != null) && (name.equals(cameras[a].name) == false))
                {
                    cameras[a].name = name;
                    dirty = 0;
                    nameChanged = true;
                }
                String oldSSID = cameras[a].ssid;
                cameras[a].ssid = ssid;
                // The row is redrawn whenever an SSID was set before or is set now, because the id
                // colour depends on it. Before the first focus there are no rows; they are drawn then.
                if (((oldSSID != null) || (ssid != null) || nameChanged) && (itemWidth > 0) && (itemHeight > 0))
                {
                    bindItemView(a);
                }
                return;
            }
        }
        // An unknown account takes the first slot with neither name nor account. If all 256 slots
        // are taken, the line is dropped.
        for (a = 0; a < maxCameras; ++a)
        {
            boolean freeItem = (cameras[a].name == null) && (cameras[a].account == null);
            if (freeItem == true)
            {
                cameras[a].reset();
                cameras[a].ip = ip;
                cameras[a].account = account;
                cameras[a].name = name;
                cameras[a].ssid = ssid;
                if ((itemWidth > 0) && (itemHeight > 0))
                {
                    // The new slot may lie past the last shown row, so the whole visible range is
                    // recomputed instead of binding only this row.
                    refreshVisibleItems();
                }
                dirty = 0;
                return;
            }
        }
    }

    /**
     * Writes nothing while the list still matches what was loaded. Otherwise it clears the whole
     * file and rewrites every slot that has a name or account under its current number, so moved
     * or deleted slots leave no stale keys. The clear also drops any other key in the file, such
     * as cam_error_ entries.
     */
    private void saveCameras()
    {
        if (dirty == 65536)
        {
            return;
        }
        SharedPreferences newCameras = getSharedPreferences("cam_list", MODE_PRIVATE);
        SharedPreferences.Editor editor = newCameras.edit();
        editor.clear();
        for (int i = 0; i < maxCameras; ++i)
        {
            boolean visible = (cameras[i].name != null) || (cameras[i].account != null);
            if (visible == true)
            {
                editor.putString("cam_name_" + i, cameras[i].name);
                editor.putString("cam_id_" + i, cameras[i].account);
                editor.putString("cam_pass_" + i, cameras[i].password);
                // A rotation of 0 is not written, because loadCameras reads a missing key back as
                // 0.
                if (cameras[i].rotation > 0)
                {
                    editor.putInt("cam_rotate_"+i,cameras[i].rotation);
                }
            }
        }
        editor.commit();
    }

    /**
     * Hides the row's buttons and starts sliding its panel left to reveal delete; animateItems
     * performs the movement.
     */
    private void markForRemoval(int index)
    {
        buttonViews[index].setVisibility(View.GONE);
        cameras[index].rowState = 1;
    }

    /**
     * Starts closing a row that is opening or open and returns 1 for it, otherwise 0. Callers sum
     * the results to learn whether anything was closed. Rows without views are skipped.
     */
    private int collapseItem(int index)
    {
        int result = 0;
        if ((itemViews[index] != null) && ((cameras[index].rowState == 1) || (cameras[index].rowState == 2)))
        {
            cameras[index].rowState = 3;
            result = 1;
        }
        return result;
    }

    /**
     * Saving first keeps the stored keys in line with the current slot numbers, because the editor
     * gets the slot number as cam_n and onResume reads that slot back under the same keys. Setting
     * launching to 1 stops animateItems until focus returns.
     */
    private void openEditor(int index)
    {
        launching = 1;
        // While this is set, onClick and onTouch ignore input, until onResume clears it.
        pendingEditIndex = index+1;
        saveCameras();
        Intent intent = new Intent(this, cam_edit.class);
        intent.putExtra("cam_n", String.valueOf(index));
        startActivity(intent);
        overridePendingTransition(R.anim.in_left,R.anim.out_right);
    }

    private void openAbout()
    {
        launching = 1;
        saveCameras();
        Intent intent = new Intent(this, face.class);
        intent.putExtra("about", String.valueOf(1));
        startActivity(intent);
        overridePendingTransition(R.anim.in_right,R.anim.out_left);
    }

    /**
     * Works like openEditor, but on return onResume checks the slot's cam_error_ key. The SSID is
     * passed only when a scan linked one to the slot.
     */
    private void openViewer(int index)
    {
        launching = 1;
        pendingViewIndex = index+1;
        saveCameras();
        Intent intent = new Intent(this, cam_view.class);
        intent.putExtra("cam_n", String.valueOf(index));
        if (cameras[index].ssid != null)
        {
            intent.putExtra("cam_ssid", cameras[index].ssid);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.in_right,R.anim.out_left);
    }

    /**
     * Deletion can start only from a fully open panel; a press during the slide-open does nothing.
     */
    private void startDelete(int index)
    {
        if (cameras[index].rowState == 2)
        {
            cameras[index].rowState = 4;
        }
    }

    // Called on every timer tick: detects long presses and animates sliding panels
    final void animateItems()
    {
        // Ticks still queued while another screen opens or while paused are ignored.
        if (launching > 0)
        {
            return;
        }
        // A press counts as long after 300 ms without a move or release. With a 20 ms tick, it is
        // noticed within one tick after that.
        if ((touchState == 1) && ((System.currentTimeMillis() - touchDownTime) > 300))
        {
            int index = touchedIndex;
            boolean isFrameActive = (cameras[index].rowState == 1) || (cameras[index].rowState == 2);
            boolean isDeleteActive = (cameras[index].rowState == 3) || (cameras[index].rowState == 4);
            // A long press on a row whose panel is moving, open or being deleted is ignored until
            // release.
            if (isFrameActive || isDeleteActive)
            {
                touchState = 3;
            }
            else
            {
                touchState = 2;
                // All panels close, and the row is raised so it draws above the others while
                // dragged.
                for (int i = 0; i < maxCameras; ++i)
                {
                    collapseItem(i);
                }
                itemViews[index].bringToFront();
                frameBoxes[index].setVisibility(View.VISIBLE);
            }
        }
        int a;
        for (a = 0; a < maxCameras; ++a)
        {
            if (cameras[a].rowState == 1)
            {
                int x = panelViews[a].getLeft();
                // Opening moves the panel left by itemHeight/8 per tick and clamps at -itemHeight
                // so the exact end is reached. With itemHeight 120 that is 15 px per tick, or 8
                // ticks in all.
                if (x > -itemHeight)
                {
                    x -= itemHeight/8;
                }
                if (x < -itemHeight)
                {
                    x = -itemHeight;
                }
                panelViews[a].setLeft(x);
                if (x == -itemHeight)
                {
                    cameras[a].rowState = 2;
                }
            }
            if (cameras[a].rowState == 3)
            {
                int x = panelViews[a].getLeft();
                // Closing mirrors this toward 0, then shows the buttons again.
                if (x < 0)
                {
                    x += itemHeight/8;
                }
                if (x > 0)
                {
                    x = 0;
                }
                panelViews[a].setLeft(x);
                if (x == 0)
                {
                    cameras[a].rowState = 0;
                    buttonViews[a].setVisibility(View.VISIBLE);
                }
            }
            if (cameras[a].rowState == 4)
            {
                int x = panelViews[a].getLeft();
                // Deletion slides the panel right by itemHeight/3 per tick until it reaches
                // itemWidth + itemHeight; the background follows once the panel is past 0. With a
                // width of 720 and a height of 120, the panel starts at -120, moves 40 px per
                // tick, reaches 840 after 24 ticks and is removed on the next tick.
                if (x < itemWidth + itemHeight)
                {
                    x += itemHeight/3;
                    panelViews[a].setLeft(x);
                    if (x > 0)
                    {
                        backgroundViews[a].setLeft(x);
                    }
                }
                else
                {
                    // Row views stay put while the slots shift, so every row comes to rest closed
                    // and no slide state moves onto another row's panel.
                    for (int i = 0; i < maxCameras; ++i)
                    {
                        if (itemViews[i] != null)
                        {
                            panelViews[i].setLeft(0);
                            backgroundViews[i].setLeft(0);
                            cameras[i].rowState = 0;
                            buttonViews[i].setVisibility(View.VISIBLE);
                        }
                    }
                    dirty = 0;
                    // Later slots shift up by one, and the removed entry is reset and placed in
                    // the last slot, so the array keeps 256 entries. refreshVisibleItems then
                    // hides the row left over at the end.
                    AccountInfo removedAccount = cameras[a];
                    for (int i = a; i < maxCameras - 1; ++i)
                    {
                        cameras[i] = cameras[i + 1];
                    }
                    cameras[maxCameras - 1] = removedAccount;
                    removedAccount.reset();
                    refreshVisibleItems();
                }
            }
        }
        // An error reported on return from the viewer opens the editor here, on the first tick
        // after focus returns, because launching blocks ticks before then.
        if (pendingErrorIndex > 0)
        {
            int index = pendingErrorIndex - 1;
            pendingErrorIndex = 0;
            openEditor(index);
        }
    }

    /**
     * Shows every slot up to the last one with a name, account or address and hides the rest.
     * Empty slots below that last one stay shown as blank rows: if slots 0 and 3 are used, rows 0
     * to 3 are shown, with 1 and 2 blank.
     */
    private void refreshVisibleItems()
    {
        int indexRange = 0;
        for (int i = 0; i < maxCameras; ++i)
        {
            boolean visible = (cameras[i].name != null) || (cameras[i].account != null) || (cameras[i].ip != null);
            if (visible == true)
            {
                indexRange = i+1;
            }
        }
        for (int i = 0; i < maxCameras; ++i)
        {
            if (i < indexRange)
            {
                bindItemView(i);
                itemViews[i].setVisibility(View.VISIBLE);
            }
            else
            {
                if (itemViews[i] != null)
                {
                    itemViews[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Registers the scan receiver only on the first call, then asks Wi-Fi to scan; results arrive
     * as SCAN_RESULTS_AVAILABLE_ACTION broadcasts to CameraScanReceiver. Without a WifiManager
     * nothing happens.
     */
    private void startScan()
    {
        if (wifi != null)
        {
            if (receiverState == 0)
            {
                IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                registerReceiver(scanReceiver, filter);
            }
            receiverState = 2;
            wifi.startScan();
        }
    }

    private void bindItemView(int index)
    {
        createItemView(index);
        ImageView photo = (ImageView)(itemViews[index].findViewById(R.id.photo));
        TextView nameField = (TextView)(itemViews[index].findViewById(R.id.name));
        TextView accountField = (TextView)(itemViews[index].findViewById(R.id.camid));
        if ((cameras[index].ssid == null) && ((cameras[index].ip == null) || (cameras[index].ip.equals("192.168.250.1") == false)))
        {
            accountField.setTextColor(0xffc0c0c0);
        }
        else
        {
            accountField.setTextColor(0xffff0000);
        }
        // The photo is the account followed by .jpg in the app files directory. The default image
        // is used when the slot has no account, the file is absent or reading fails.
        if (cameras[index].account == null)
        {
            photo.setImageResource(R.drawable.photo);
        }
        else
        {
            String appFilesDirPath = getFilesDir().getPath()+"/";
            String filePath = appFilesDirPath+cameras[index].account+".jpg";
            File photoFile = new File(filePath);
            if (photoFile.exists() == true)
            {
                try
                {
                    FileInputStream fis = new FileInputStream(filePath);
                    Bitmap bmp = BitmapFactory.decodeStream(fis);
                    fis.close();
                    photo.setImageBitmap(bmp);
                    photo.setAlpha(255);
                }
                catch (IOException e)
                {
                    photo.setImageResource(R.drawable.photo);
                }
            }
            else
            {
                photo.setImageResource(R.drawable.photo);
            }
        }
        // An empty slot hides the name with GONE, while an unnamed camera uses INVISIBLE, which
        // keeps the name's space in the layout.
        if (cameras[index].name == null)
        {
            if (cameras[index].account == null)
            {
                nameField.setVisibility(View.GONE);
            }
            else
            {
                nameField.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            nameField.setVisibility(View.VISIBLE);
            nameField.setText(cameras[index].name);
        }
        if (cameras[index].account == null)
        {
            accountField.setVisibility(View.GONE);
        }
        else
        {
            accountField.setVisibility(View.VISIBLE);
            accountField.setText("( " + cameras[index].getAccountName() + " )");
        }
    }

    /**
     * Must run after itemHeight is known, because the search and add icons are sized itemHeight/2
     * by itemHeight/4, for example 60 by 30 for a height of 120.
     */
    private void setupViews()
    {
        aboutButton = (Button)findViewById(R.id.about);
        searchButton = (Button)findViewById(R.id.search);
        addButton = (Button)findViewById(R.id.add);
        Drawable icon = getResources().getDrawable(R.drawable.search);
        icon.setBounds(0, 0, itemHeight/2, itemHeight/4);
        searchButton.setCompoundDrawables(icon,null,null,null);
        icon = getResources().getDrawable(R.drawable.add);
        icon.setBounds(0, 0, itemHeight/2, itemHeight/4);
        addButton.setCompoundDrawables(icon,null,null,null);
        aboutButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        scrollView = (ScrollView)findViewById(R.id.cam_list_view);
        listLayout = (AbsoluteLayout)scrollView.findViewById(R.id.cam_list_layout);
        // The slot arrays are sized for all 256 slots, and createItemView inflates rows lazily
        // into them.
        itemViews = new View[maxCameras];
        panelViews = new View[maxCameras];
        backgroundViews = new View[maxCameras];
        touchViews = new View[maxCameras];
        buttonViews = new View[maxCameras];
        frameBoxes = new FrameBox[maxCameras];
        for (int i = 0; i < maxCameras; ++i)
        {
            itemViews[i] = null;
        }
    }

    /**
     * The first tick comes after 1 s, then one every 20 ms until onPause cancels the timer.
     */
    private void startUpdates()
    {
        RefreshTask task = new RefreshTask(this);
        timer = new Timer();
        timer.schedule(task, 1000, 20);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are ignored while an editor opened from this list has not yet returned.
        if (pendingEditIndex > 0)
        {
            return;
        }
        if (v == aboutButton)
        {
            for (int a = 0; a < maxCameras; ++a)
            {
                collapseItem(a);
            }
            openAbout();
        }
        else if (v == searchButton)
        {
            for (int a = 0; a < maxCameras; ++a)
            {
                collapseItem(a);
            }
            // The toast appears as soon as the search and scan start, not when results arrive.
            scanner.search();
            startScan();
            String toastText = getResources().getString(R.string.SearchFinish);
            Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
            toast.show();
        }
        else if (v == addButton)
        {
            for (int a = 0; a < maxCameras; ++a)
            {
                collapseItem(a);
            }
            // A new camera goes into the slot after the last used one, not into a blank slot below
            // it. When slot 255 is in use, nothing opens.
            int indexRange = 0;
            for (int i = 0; i < maxCameras; ++i)
            {
                boolean visible = (cameras[i].name != null) || (cameras[i].account != null) || (cameras[i].ip != null);
                if (visible == true)
                {
                    indexRange = i+1;
                }
            }
            boolean thereIsNoFreeSpace = indexRange == maxCameras;
            if (thereIsNoFreeSpace == false)
            {
                cameras[indexRange].reset();
                openEditor(indexRange);
            }
        }
        else
        {
        // Any other click is matched against each row's remove and delete buttons.
        for (int a = 0; a < maxCameras; ++a)
        {
            if (itemViews[a] != null)
            {
                if (v == itemViews[a].findViewById(R.id.remove))
                {
                    markForRemoval(a);
                }
                if (v == itemViews[a].findViewById(R.id.delete))
                {
                    startDelete(a);
                }
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Touches are declined while an edit is pending or while any row is sliding out, because
        // finishing a deletion shifts every later slot.
        if (pendingEditIndex > 0)
        {
            return false;
        }
        for (int index = 0; index < maxCameras; ++index)
        {
            if (cameras[index].rowState == 4)
            {
                return false;
            }
        }
        for (int index = 0; index < maxCameras; ++index)
        {
            if (itemViews[index] != null)
            {
                if (v == touchViews[index])
                {
                    return handleItemTouch(index, event);
                }
            }
        }
        return false;
    }

    /**
     * Runs the gesture state machine for one row. Positions are the event coordinates plus the
     * row's position, so they stay in list coordinates while the row itself moves during a drag.
     */
    private boolean handleItemTouch(int index, MotionEvent event)
    {
        touchedIndex = index;
        View itemView = itemViews[index];
        // A second finger cancels the gesture and hands scrolling back to the ScrollView.
        if (event.getPointerCount() > 1)
        {
            touchState = 0;
            scrollView.requestDisallowInterceptTouchEvent(false);
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchState = 1;
            touchDownTime = System.currentTimeMillis();
            touchDownX = (int)(event.getX()) + (int)(itemView.getX());
            touchDownY = (int)(event.getY()) + (int)(itemView.getY());
            // Keeps the ScrollView from taking the gesture while a tap or long press is still
            // possible.
            scrollView.requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (touchState == 1)
            {
                int touchX = (int)(event.getX()) + (int)(itemView.getX());
                int touchY = (int)(event.getY()) + (int)(itemView.getY());
                int deltaX = touchX - touchDownX;
                int deltaY = touchY - touchDownY;
                if (deltaY < 0)
                {
                    deltaY = -deltaY;
                }
                if (deltaX < 0)
                {
                    deltaX = -deltaX;
                }
                // Movement beyond 1/16 of the row width or height, for example 45 px for a 720 px
                // row, turns the press into a scroll, and the press is then ignored until release.
                if ((deltaX > itemWidth/16) || (deltaY > itemHeight/16))
                {
                    touchState = 3;
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
            // The first move after a long press starts the drag.
            if (touchState == 2)
            {
                touchState = 4;
            }
            if (touchState == 4)
            {
                int touchX = (int)(event.getX()) + (int)(itemView.getX());
                int touchY = (int)(event.getY()) + (int)(itemView.getY());
                int deltaX = touchX - touchDownX;
                int deltaY = touchY - touchDownY;
                int currentY = index*itemHeight;
                // The row follows the finger by its offset from the touch-down point, measured
                // from its own slot.
                itemView.setLayoutParams(new AbsoluteLayout.LayoutParams(itemWidth, itemHeight, 0 + deltaX, currentY + deltaY));
                scrollView.requestDisallowInterceptTouchEvent(true);
                return true;
            }
            return false;
        }
        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
        {
            // A tap first closes any open panels. Only when none was closed does it open the
            // editor for an empty slot, or the viewer otherwise.
            if (touchState == 1)
            {
                int removingCount = 0;
                for (int a = 0; a < maxCameras; ++a)
                {
                    removingCount += collapseItem(a);
                }
                touchState = 0;
                scrollView.requestDisallowInterceptTouchEvent(false);
                if (removingCount == 0)
                {
                    if (cameras[index].account == null)
                    {
                        openEditor(index);
                    }
                    else
                    {
                        openViewer(index);
                    }
                }
                return true;
            }
            // A long press released without moving only drops the highlight.
            if (touchState == 2)
            {
                frameBoxes[index].setVisibility(View.GONE);
                touchState = 0;
                scrollView.requestDisallowInterceptTouchEvent(false);
                return true;
            }
            if (touchState == 4)
            {
                // The drop position is read before the row snaps back to its slot.
                int viewX = (int)(itemView.getX());
                int viewY = (int)(itemView.getY());
                int currentY = index*itemHeight;
                itemView.setLayoutParams(new AbsoluteLayout.LayoutParams(itemWidth, itemHeight, 0, currentY));
                frameBoxes[index].setVisibility(View.GONE);
                // Move the dragged camera to the slot it was dropped on
                int targetIndex = (viewY + itemHeight/2)/itemHeight;
                // The target is the slot nearest the row's centre: with itemHeight 120, a top at
                // 300 gives (300 + 60) / 120 = 3.
                if ((targetIndex != index) && (targetIndex >= 0) && (targetIndex < maxCameras))
                {
                    dirty = 0;
                    if (targetIndex > index)
                    {
                        // Moving down shifts the slots in between up by one. From 1 to 3, slots 2
                        // and 3 become 1 and 2, the camera lands in 3, and rows 1 to 3 are
                        // rebound.
                        AccountInfo movingAccount = cameras[index];
                        for (int i = index; i < targetIndex; ++i)
                        {
                            cameras[i] = cameras[i+1];
                        }
                        cameras[targetIndex] = movingAccount;
                        for (int i = index; i <= targetIndex; ++i)
                        {
                            bindItemView(i);
                        }
                    }
                    if (targetIndex < index)
                    {
                        // Moving up mirrors this, shifting the slots in between down by one.
                        AccountInfo movingAccount = cameras[index];
                        for (int i = index; i > targetIndex; --i)
                        {
                            cameras[i] = cameras[i-1];
                        }
                        cameras[targetIndex] = movingAccount;
                        for (int i = targetIndex; i <= index; ++i)
                        {
                            bindItemView(i);
                        }
                    }
                }
                touchState = 0;
                scrollView.requestDisallowInterceptTouchEvent(false);
                return true;
            }
            // Any other release, including one after a press that turned into a scroll, just
            // resets the state.
            touchState = 0;
            scrollView.requestDisallowInterceptTouchEvent(false);
            return false;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Sizes exist only after layout, so rows are set up on the first focus; the row height is
        // 1.5 times the top bar, so 80 gives 120. Clearing launching lets timer ticks act again.
        if (hasFocus == true)
        {
            launching = 0;
            if ((itemWidth == 0) || (itemHeight == 0))
            {
                LinearLayout topView = (LinearLayout)findViewById(R.id.top);
                itemWidth = topView.getWidth();
                itemHeight = (topView.getHeight()*3)/2;
                setupViews();
            }
            refreshVisibleItems();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cam_list);
        loadCameras();
        // Zero sizes mark that no rows exist yet, and launching stays 1 until the window gains
        // focus.
        itemHeight = 0;
        itemWidth = 0;
        pendingEditIndex = 0;
        pendingViewIndex = 0;
        pendingErrorIndex = 0;
        launching = 1;
        uiHandler = new CamListHandler(this);
        scanner = new CameraDiscovery();
        // The scanner is given uiHandler, the handler that passes message 2 lines on to
        // handleScanLine.
        scanner.start(uiHandler);
        wifi = (WifiManager)getSystemService(WIFI_SERVICE);
        scanReceiver = new CameraScanReceiver(this);
        receiverState = 0;
    }

    @Override
    public void onDestroy()
    {
        // Unregisters only if startScan registered the receiver.
        if (receiverState > 0)
        {
            unregisterReceiver(scanReceiver);
        }
        wifi = null;
        scanReceiver = null;
        // May already be null if the back key stopped the scanner.
        if (scanner != null)
        {
            scanner.stop();
            scanner = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Set before saving so that ticks still queued on the handler do nothing while paused.
        launching = 1;
        saveCameras();
        // onResume makes a new timer.
        timer.cancel();
        timer = null;
        if (scanner != null)
        {
            scanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // On return from the viewer, a cam_error_ key for the slot means the editor should open.
        // The key is removed, and pendingErrorIndex makes animateItems open the editor on a later
        // tick. Otherwise only the name and rotation are read back.
        if (pendingViewIndex > 0)
        {
            int index = pendingViewIndex - 1;
            pendingViewIndex = 0;
            SharedPreferences newCameras = getSharedPreferences("cam_list", MODE_PRIVATE);
            pendingErrorIndex = newCameras.getInt("cam_error_" + index, 0);
            if (pendingErrorIndex == 0)
            {
                cameras[index].name = newCameras.getString("cam_name_" + index, null);
                cameras[index].rotation = newCameras.getInt("cam_rotate_"+index,0);
            }
            else
            {
                // The stored value only signals the error; it is replaced with the slot number
                // plus one.
                pendingErrorIndex = index + 1;
                SharedPreferences.Editor editor = newCameras.edit();
                editor.remove("cam_error_" + index);
                editor.commit();
            }
        }
        else if (pendingEditIndex > 0)
        {
             int index = pendingEditIndex - 1;
             pendingEditIndex = 0;
             String previousAccount = cameras[index].account;
             SharedPreferences newCameras = getSharedPreferences("cam_list", MODE_PRIVATE);
             cameras[index].name = newCameras.getString("cam_name_" + index, null);
             cameras[index].account = newCameras.getString("cam_id_" + index, null);
             cameras[index].password = newCameras.getString("cam_pass_" + index, null);
             cameras[index].rotation = newCameras.getInt("cam_rotate_"+index,0);
             // The address belonged to the old id, so it is dropped when the id changed or either
             // side is null. A later scan line for the new id sets it again.
             boolean accountChanged = (previousAccount == null) || (cameras[index].account == null) || (previousAccount.equals(cameras[index].account) == false);
             if (accountChanged)
             {
                 cameras[index].ip = null;
             }
             bindItemView(index);
        }
        else
        {
            // Resuming for any other reason, including the first start, runs a fresh search and
            // Wi-Fi scan.
            scanner.search();
            startScan();
        }
        startUpdates();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back stops the scanner before default handling finishes the activity, so onDestroy then
        // finds it null. Repeated key events are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (scanner != null))
        {
            scanner.pause();
            scanner.stop();
            scanner = null;
        }
        return super.onKeyDown(keyCode, event);
    }
}
