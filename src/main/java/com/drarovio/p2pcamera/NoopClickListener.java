/*
 * Dialog click listener that holds a cam_view yet takes no action on any click.
 */
package com.drarovio.p2pcamera;

import android.content.DialogInterface;

class NoopClickListener implements DialogInterface.OnClickListener {
  final cam_view view;

  NoopClickListener(cam_view cv) {
    view = cv;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
