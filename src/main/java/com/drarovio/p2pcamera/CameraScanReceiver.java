/*
 * Handles a Wi-Fi scan broadcast once per request marked by receiverState 2, turning each SSID
 * that starts with one of the prefixes into a line for cam_list.deliverScanLine.
 */
package com.drarovio.p2pcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.List;

final class CameraScanReceiver extends BroadcastReceiver {
  final cam_list camList;

  CameraScanReceiver(cam_list list) {
    camList = list;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    if (camList.receiverState != 2) {
      return;
    }
    // Reset to 1 so later broadcasts are ignored until receiverState is set to 2 again, even when
    // launching skips this scan.
    camList.receiverState = 1;
    if (camList.launching > 0) {
      return;
    }
    String[] prefixes = {"p2pcam_", "cam9000_", "wipc_"};
    List<ScanResult> list = camList.wifi.getScanResults();
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        ScanResult sr = list.get(i);
        String ssid = sr.SSID;
        for (int j = 0; j < prefixes.length; j++) {
          String prefix = prefixes[j];
          int preLen = prefix.length();
          if (ssid.length() > preLen && ssid.substring(0, preLen).equals(prefix)) {
            String uid = ssid.substring(preLen);
            String line = "0.0.0.0 " + uid + " " + ssid;
            cam_list.deliverScanLine(camList, line);
          }
        }
      }
    }
  }
}
