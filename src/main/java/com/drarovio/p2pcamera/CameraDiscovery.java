/*
 * Runs a UDP discovery loop on its own thread, steered by the volatile state: 1 idles with
 * one-second polls, 2 sends the probe three times and moves to 3, and 3 keeps listening for
 * replies, which reach the Handler as what 2 messages. start must come first, since it creates the
 * socket, packet and thread; search then triggers a probe, pause returns to idling, and stop ends
 * the loop.
 */
package com.drarovio.p2pcamera;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class CameraDiscovery implements Runnable {
  private volatile int state;
  private Handler handler;
  private Thread thread;
  private DatagramSocket socket;
  private InetAddress broadcastAddress;
  private DatagramPacket probePacket;
  
  public void pause() {
    state = 1;
  }
  
  public void start(Handler h) {
    handler = h;
    try {
      socket = new DatagramSocket();
      // The system property "p2pcamera.discovery.address" points the probe elsewhere, e.g. 127.0.0.1.
      broadcastAddress = InetAddress.getByName(System.getProperty("p2pcamera.discovery.address", "255.255.255.255"));
      String probeMessage = "drarovio.camera";
      byte[] buf = probeMessage.getBytes();
      probePacket = new DatagramPacket(buf, buf.length, broadcastAddress, 2008);
    } catch (Exception e) {
    }
    // Set before the thread starts so the loop condition already holds; with 0 run would return at
    // once.
    state = 1;
    thread = new Thread(this);
    thread.start();
  }
  
  public void search() {
    state = 2;
  }
  
  /**
   * Closing the socket makes a blocked receive throw SocketException, so run breaks out and join
   * need not wait for the timeout.
   */
  public void stop() {
    state = 0;
    if (socket != null) {
      socket.close();
    }
    try {
      thread.join();
    } catch (Exception e) {}
    thread = null;
  }

  @Override
  public void run() {
    String ip;
    
    while (state > 0) {
      if (state == 1) {
        try {
          Thread.sleep(1000);  // sleep for 1 second then check status
        } catch (InterruptedException e) {}
        continue;
      }
      if (state == 2) {
        try {
          socket.send(probePacket);
          socket.send(probePacket);
          socket.send(probePacket);
        } catch (Exception e) {
          break;
        }
        // Moving to 3 stops re-sending; later passes only receive until search is called again.
        state = 3;
      }
      try {
        socket.setSoTimeout(3000);  // wait 3 seconds for responses
        byte[] buf = new byte[4096];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        ip = p.getAddress().getHostAddress();
        String response = new String(p.getData(), p.getOffset(), p.getLength());
        String preamble = " IP CAMERA ";
        int i = response.indexOf(preamble);
        // Needs at least six characters before the marker; a reply "ABCDEF IP CAMERA xyz" gives i
        // = 6 and an obj of the sender address, a space and "xyz".
        if (i > 5) {
          response = response.substring(i + preamble.length());
          Message m = new Message();
          m.what = 2;
          m.obj = ip + " " + response;
          handler.sendMessage(m);
        }
      } catch (InterruptedIOException e) {
        // timeout
      } catch (SocketException e) {  // socket closed
        break;
      } catch (IOException e) {
        break;
      }
    }
  }
}
