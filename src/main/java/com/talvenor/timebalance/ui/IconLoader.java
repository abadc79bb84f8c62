package com.talvenor.timebalance.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Loads activity icons from assets and shapes them for notifications.
 */
public class IconLoader {

    /**
     * The icon's bitmap from assets, or null when it can't be loaded.
     */
    public static Bitmap loadIcon(Context context, int icon) {
        return UIUtils.getIconBitmap(context, icon);
    }

    /**
     * Centres the icon in the safe zone of an adaptive icon (two thirds of the side), so that the
     * round mask of a notification's large icon does not cut it. A null icon stays null.
     */
    public static Bitmap toAdaptiveIcon(Bitmap icon) {
        if (icon == null)
            return null;
        int size = Math.max(icon.getWidth(), icon.getHeight()) * 3 / 2;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(icon, (size - icon.getWidth()) / 2f, (size - icon.getHeight()) / 2f, null);
        return result;
    }
}
