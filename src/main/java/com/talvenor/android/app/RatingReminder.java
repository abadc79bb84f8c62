package com.talvenor.android.app;

/**
 * Declares no members; the rating click handlers are the numbered RatingReminder classes.
 */
public final class RatingReminder {
}
