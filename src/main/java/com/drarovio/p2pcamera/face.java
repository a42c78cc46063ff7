/*
 * Splash and about screen that leaves two seconds after each resume, or when a touch is released.
 * Each resume schedules a FaceTimerTask two seconds out, and each pause cancels it. Without the
 * "about" extra, leaving starts cam_list; with it, as sent by the list's about button, the screen
 * only finishes.
 */
package com.drarovio.p2pcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;

public class face extends Activity implements View.OnTouchListener
{
    private Timer timer;
    Handler uiHandler;
    private int fromAbout;

    private void startSplashTimer()
    {
        FaceTimerTask task = new FaceTimerTask(this);
        timer = new Timer();
        timer.schedule(task, 2000);
    }

    final void openNext()
    {
        // Finishing first keeps this screen off the back stack when the list starts. In about
        // mode, finishing alone brings back the activity beneath it.
        finish();
        if (fromAbout == 0)
        {
            Intent intent = new Intent(this, cam_list.class);
            startActivity(intent);
        }
        overridePendingTransition(R.anim.in_right,R.anim.out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.face);
        View v = findViewById(R.id.face);
        v.setOnTouchListener(this);
        uiHandler = new FaceHandler(this);
        Intent i = this.getIntent();
        String s = i.getStringExtra("about");
        // Only the extra's presence matters, not its value.
        if (s == null)
        {
            fromAbout = 0;
        }
        else
        {
            fromAbout = 1;
        }
    }

    @Override
    public void onPause()
    {
        timer.cancel();
        timer = null;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startSplashTimer();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
        {
            openNext();
        }
        // Returns true for every event so the view receives the whole gesture, including the
        // release.
        return true;
    }
}
