/*
 * Static helpers with no shared state: compareBytesAt matches a string's bytes against a buffer at
 * an offset, parseHex reads a hex number from a buffer, and the three format methods render a
 * millisecond time, read through a default-zone Calendar, in different text layouts.
 */
package com.drarovio.p2pcamera;

import java.util.Calendar;
import java.util.Date;

public class ByteTimeUtil {

  /**
   * Bytes of opposite sign compare as unsigned, so 0x80 and above sort after ASCII, and b1 ending
   * before s2 sorts first. Returns 0 on a full match.
   */
  public static int compareBytesAt(byte[] b1, int offset, String s2) {
    // getBytes uses the platform default charset, so non-ASCII text in s2 is compared as that
    // charset's bytes; an empty s2 skips the loop and returns 0.
    byte[] b2 = s2.getBytes();
    int len = b2.length;
    for (int i = 0; i < len; i++) {
      if (offset + i >= b1.length) return -1;
      if (b1[offset + i] == b2[i]) continue;
      if (b1[offset + i] >= 0 && b2[i] >= 0 || b1[offset + i] < 0 && b2[i] < 0)
        return b1[offset + i] - b2[i];
      if (b1[offset + i] < 0 && b2[i] >= 0)
        return 1;
      if (b1[offset + i] >= 0 && b2[i] < 0)
        return -1;
    }
    return 0;
  }
  
  /**
   * Reads hex digits from offset up to the first non-hex byte or the end, so "1aZ" gives 26 and a
   * non-digit at offset gives 0; past 16 digits the high bits shift out.
   */
  public static long parseHex(byte[] b, int offset) {
    long n = 0;
    for (int i = offset; i < b.length; i++) {
      if (b[i] >= '0' && b[i] <= '9') {
        n = (n << 4) + b[i] - '0';
      } else if (b[i] >= 'A' && b[i] <= 'F') {
        n = (n << 4) + 10 + b[i] - 'A';
      } else if (b[i] >= 'a' && b[i] <= 'f') {
        n = (n << 4) + 10 + b[i] - 'a';
      } else {
        break;
      }
    }
    return n;
  }
  
  public static String formatStamp(long time) {
    Calendar t = Calendar.getInstance();
    t.setTime(new Date(time));
    int year = t.get(Calendar.YEAR);
    // Calendar months run from 0, hence the +1, as in the two methods below.
    int month = t.get(Calendar.MONTH) + 1;
    int day = t.get(Calendar.DAY_OF_MONTH);
    int hour = t.get(Calendar.HOUR_OF_DAY);
    int mins = t.get(Calendar.MINUTE);
    int secs = t.get(Calendar.SECOND);
    return String.format("%04d%02d%02d_%02d%02d%02d", year, month, day, hour, mins, secs);
  }
  
  public static String formatShortTime(long time) {
    Calendar t = Calendar.getInstance();
    t.setTime(new Date(time));
    int year = t.get(Calendar.YEAR);
    int month = t.get(Calendar.MONTH) + 1;
    int day = t.get(Calendar.DAY_OF_MONTH);
    int hour = t.get(Calendar.HOUR_OF_DAY);
    int mins = t.get(Calendar.MINUTE);
    int secs = t.get(Calendar.SECOND);
    return String.format("%02d-%02d %02d:%02d:%02d", month, day, hour, mins, secs);
  }
  
  public static String formatDateTime(long time) {
    Calendar t = Calendar.getInstance();
    t.setTime(new Date(time));
    int year = t.get(Calendar.YEAR);
    int month = t.get(Calendar.MONTH) + 1;
    int day = t.get(Calendar.DAY_OF_MONTH);
    int hour = t.get(Calendar.HOUR_OF_DAY);
    int mins = t.get(Calendar.MINUTE);
    int secs = t.get(Calendar.SECOND);
    return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, mins, secs);
  }

}
