/*
 * Dialog click listener that sets the held cam_view's apPromptState to 2 on any button.
 */
package com.drarovio.p2pcamera;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
  final cam_view view;

  ConfirmClickListener(cam_view cv) {
    view = cv;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    view.apPromptState = 2;
  }
}
