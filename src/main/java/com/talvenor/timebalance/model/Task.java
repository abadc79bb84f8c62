/*
 * Mutable task record; whether it is running comes from its check-in and check-out dates, and its
 * weekday schedule is a string of day digits.
 */
package com.talvenor.timebalance.model;

import java.util.Calendar;
import java.util.Date;

public final class Task {
  public int id;
  public String name;
  public int iconId, minMinutes, fitActivityId = -1, maxMinutes,
      startOffsetMinutes, interval, categoryId, followUpTaskId;
  public Date checkInDate, checkOutDate, lastWarningDate;
  public boolean enabled = true, beep, vibrate;
  public String activeDays = "1234567", reminderTime;
  public String taskerStartAction, taskerStopAction;

  public boolean isRunning() {
    // ServiceReceiver clears checkOutDate when it starts a task and sets it when it stops one,
    // which flips this result.
    return checkInDate != null && checkOutDate == null;
  }

  public boolean isActiveToday() {
    final Calendar now = Calendar.getInstance();
    // Digits follow Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, so "1234567" means
    // every day; a null string also counts as active.
    return activeDays == null
        || activeDays.indexOf(String.valueOf(
            now.get(Calendar.DAY_OF_WEEK))) >= 0;
  }
}
