/*
 * Acts on a Wi-Fi scan only when cam_view.wifiScanState is 2, then either connects to a pending
 * startSsid or reports the nearby non-camera networks through handlePacket, followed by a two-byte
 * send on the session.
 */
package com.drarovio.p2pcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.io.UnsupportedEncodingException;
import java.util.List;

final class ViewScanReceiver extends BroadcastReceiver {
  final cam_view view;

  ViewScanReceiver(cam_view cv) {
    view = cv;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    if (view.wifiScanState != 2) {
      return;
    }
    // Cleared before the screenState check, so a skipped broadcast still uses up the request.
    view.wifiScanState = 1;
    if (view.screenState > 0) {
      return;
    }
    if (view.startSsid != null) {
      String ssid = view.startSsid;
      view.startSsid = null;
      view.apRetryCount = 0;
      List<ScanResult> list = view.wifiManager.getScanResults();
      if (list != null) {
        for (int i = 0; i < list.size(); i++) {
          ScanResult sr = list.get(i);
          if (ssid.equals(sr.SSID)) {
            // The SSID is wrapped in double quotes for connectWifi; a name that appears in several
            // results leads to one call per match.
            view.connectWifi("\"" + ssid + "\"");
          }
        }
      }
    } else if (view.session != null && view.configView != null) {
      // The "##" start reserves two one-byte places that become the header bytes below; networks
      // "home" and "p2pcam_1" give "##home;", then bytes 0x80, 46 followed by "home;".
      String ssid = "##";
      String[] prefixes = {"p2pcam_", "cam9000_"};
      List<ScanResult> list = view.wifiManager.getScanResults();
      if (list != null) {
        for (int i = 0; i < list.size(); i++) {
          ScanResult sr = list.get(i);
          String essid = sr.SSID;
          boolean camera = false;
          for (int j = 0; j < prefixes.length; j++) {
            String prefix = prefixes[j];
            int preLen = prefix.length();
            if (essid.length() > preLen && essid.substring(0, preLen).equals(prefix)) {
              camera = true;
              break;
            }
          }
          if (! camera) {
            ssid += essid + ";";
          }
        }
      }
      try {
        byte[] b = ssid.getBytes("UTF-8");
        b[0] = -128;  // 0x80
        b[1] = 46;
        view.handlePacket(b, b.length);
        byte[] c = new byte[8];
        c[0] = -128; // 0x80
        c[1] = -4;  // 0xFC
        // Only the first two of the eight bytes are sent.
        view.session.sendData(c, 2);
      } catch (UnsupportedEncodingException e) {}
    }
  }
}
