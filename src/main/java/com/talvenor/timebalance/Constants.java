/*
 * Defines six fixed strings, each beginning with a slash, that the app shares as message
 * identifiers.
 */
package com.talvenor.timebalance;

/**
 * Constants for messages.
 */
public class Constants {

    public static final String MESSAGE_ADJUST = "/adjust";

    public static final String MESSAGE_START = "/start";

    public static final String MESSAGE_STOP = "/stop";

    public static final String MESSAGE_TASK = "/task";

    public static final String MESSAGE_TASK_LIST = "/tasklist";

    public static final String MESSAGE_REFRESH = "/refresh";
}
