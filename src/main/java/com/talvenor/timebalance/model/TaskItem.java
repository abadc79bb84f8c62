/*
 * Minimal id-and-name holder; the name-only constructor leaves id at 0.
 */
package com.talvenor.timebalance.model;

public final class TaskItem {
  public int id;
  public String name;

  public TaskItem() {}

  public TaskItem(String name) {
    this.name = name;
  }
}
