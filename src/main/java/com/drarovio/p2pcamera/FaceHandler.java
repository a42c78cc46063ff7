/*
 * Handler that calls openNext on the held face for every message, whatever its what code.
 */
package com.drarovio.p2pcamera;

import android.os.Handler;
import android.os.Message;

class FaceHandler extends Handler {
  final face face;

  FaceHandler(face fc) {
    face = fc;
  }
  
  @Override
  public void handleMessage(Message msg) {
    face.openNext();
    super.handleMessage(msg);
  }
}
