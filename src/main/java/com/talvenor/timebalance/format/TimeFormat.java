/*
 * Turns minute counts into text, either as a compact duration such as 1h30m or as a zero-padded
 * HH:MM clock.
 */
package com.talvenor.timebalance.format;

public final class TimeFormat {
  public static String formatDuration(int minutes, final boolean showZero) {
    if (minutes < 0)
      minutes = 0;

    if (!showZero) {
      if (minutes == 0)
        return "";
    }

    int hours = minutes / 60;
    minutes %= 60;

    // E.g. 90 gives "1h30m", 120 gives "2h" and 45 gives "45m"; negative input was already clamped
    // to 0.
    return hours == 0 ? minutes + "m"
        : minutes == 0 ? hours + "h" : hours + "h" + minutes + "m";
  }

  public static String formatClock(int minutes) {
    int hours = minutes / 60;
    minutes %= 60;

    // Hours are not wrapped at 24, so 1500 gives "25:00".
    return String.format("%02d:%02d", hours, minutes);
  }
}
