/*
 * Timer task that posts a what 1 message to the cam_view's uiHandler on each run, where
 * ViewHandler turns it into tick.
 */
package com.drarovio.p2pcamera;

import android.os.Message;

import java.util.TimerTask;

class ViewTimerTask extends TimerTask {
  final cam_view view;

  ViewTimerTask(cam_view cv) {
    view = cv;
  }
  
  @Override
  public void run() {
    Message m = new Message();
    m.what = 1;  // 1=>tick
    view.uiHandler.sendMessage(m);
  }
}
