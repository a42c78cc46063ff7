/*
 * Timer task that posts message 1 to the list's handler, so animateItems runs on the handler's
 * thread rather than the timer thread.
 */
package com.drarovio.p2pcamera;

import android.os.Message;

import java.util.TimerTask;

class RefreshTask extends TimerTask
{
    final cam_list owner;

    RefreshTask(cam_list owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void run()
    {
        Message msg = new Message();
        msg.what = 1;
        owner.uiHandler.sendMessage(msg);
    }
}
