package com.talvenor.timebalance.model;

import java.util.Calendar;
import java.util.Date;

public final class Task {
  public int id;
  public String name;
  public int iconSource, goalMinutes, dailyLimitMinutes = -1, colorIndex,
      startOffsetMinutes, sortOrder, reminderOffset, followUpTaskId;
  public Date checkInDate, checkOutDate, reminderDate;
  public boolean enabled = true, autoStart, autoStop;
  public String activeDays = "1234567", reminderTime;
  public String taskerStartAction, taskerStopAction;

  public boolean isRunning() {
    return checkInDate != null && checkOutDate == null;
  }

  public boolean isActiveToday() {
    final Calendar now = Calendar.getInstance();
    return activeDays == null
        || activeDays.indexOf(String.valueOf(
            now.get(Calendar.DAY_OF_WEEK))) >= 0;
  }
}
