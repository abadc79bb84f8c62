package com.talvenor.android.app;

/**
 * Declares no members; the rating click handlers are RatingRateListener, RatingLaterListener
 * and RatingNeverListener.
 */
public final class RatingReminder {
}
