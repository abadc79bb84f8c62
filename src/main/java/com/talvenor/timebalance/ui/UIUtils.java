/*
 * Loads bitmaps from the app's assets and turns minute counts into short hour-and-minute labels
 * for display.
 */
package com.talvenor.timebalance.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities.
 */
public class UIUtils {

    /**
     * Gets the bitmap for an icon from assets.
     */
    public static Bitmap getIconBitmap(Context context, int icon) {
        // For example, icon 5 maps to the asset path icons/5.png.
        return getBitmapFromAssets(context, "icons/" + icon + ".png");
    }

    /**
     * Gets a bitmap from assets.
     */
    private static Bitmap getBitmapFromAssets(Context context, String name) {
        Bitmap b;
        try {
            AssetManager assetMgr = context.getAssets();
            InputStream is = assetMgr.open(name);
            b = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset gives null instead of an exception, so callers must
            // handle null.
            b = null;
        }

        return b;
    }

    /**
     * Formats a time string (whole number of minutes), eg. "3h5m", "7h", "6m".
     */
    public static String formatTime(int timeInMinutes, boolean showZero) {
        String s;

        // Negative input is shown as zero.
        if (timeInMinutes < 0) {
            timeInMinutes = 0;
        }
        if (!showZero && timeInMinutes == 0) {
            s = "";
        } else {
            // Example: 185 gives 3 hours and 5 minutes, so 3h5m; 120 gives 2h; 45 gives 45m; 0
            // gives 0m only when showZero is true.
            int hours = timeInMinutes / 60;
            int minutes = timeInMinutes % 60;
            if (hours == 0) {
                s = minutes + "m";
            } else if (minutes == 0) {
                s = hours + "h";
            } else {
                s = hours + "h" + minutes + "m";
            }
        }
        return s;
    }
}
