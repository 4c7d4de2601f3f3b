/*
 * Decodes raw integers and strings. toInt packs bytes: {0x01, 0x02} gives 258 in big-endian and
 * 513 in little-endian. More than four bytes shift the high bytes out.
 */
package com.crashlytics.tools.utils.abx;

import java.nio.charset.StandardCharsets;

public class AbxUtils {

  public static int toInt(byte[] bytes, boolean bigEndian) {
    int value = 0;
    for (int i = 0; i < bytes.length; i++) {
      value = (value << 8) | (bytes[bigEndian ? i : bytes.length - 1 - i] & 0xFF);
    }
    return value;
  }

  public static String toString(byte[] bytes, boolean bigEndian) {
    // Decodes UTF-16 in the chosen byte order and cuts the result at the first NUL character.
    String value = new String(bytes, bigEndian ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE);
    int end = value.indexOf(0);
    return end < 0 ? value : value.substring(0, end);
  }
}
