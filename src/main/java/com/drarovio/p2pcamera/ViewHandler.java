/*
 * Handler that calls tick on the held cam_view only for what 1 messages, leaving other codes to
 * Handler.
 */
package com.drarovio.p2pcamera;

import android.os.Handler;
import android.os.Message;

class ViewHandler extends Handler {
  final cam_view view;

  ViewHandler(cam_view cv) {
    view = cv;
  }
  
  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 1) {
      view.tick();
    }
    super.handleMessage(msg);
  }
}
