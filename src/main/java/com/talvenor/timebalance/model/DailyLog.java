/*
 * Mutable record of the minutes, rating and note that one task has for a day.
 */
package com.talvenor.timebalance.model;

import java.util.Date;

public final class DailyLog {
  public int id;
  public int taskId;
  public Date day;
  public int minutes;
  public int rating;
  public String note;
}
