/*
 * Timer task that posts a what 1 message to the face's uiHandler on each run, moving timer ticks
 * onto that handler.
 */
package com.drarovio.p2pcamera;

import android.os.Message;

import java.util.TimerTask;

class FaceTimerTask extends TimerTask {
  final face face;

  FaceTimerTask(face fc) {
    face = fc;
  }
  
  @Override
  public void run() {
    Message m = new Message();
    m.what = 1;  // 1=>timer
    face.uiHandler.sendMessage(m);
  }
}
