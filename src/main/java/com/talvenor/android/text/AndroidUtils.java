/*
 * Static Android helpers used across the app: rounding a float to one decimal, reading the app's
 * version name, reading a stream into a String, filling and selecting Spinners through
 * SelectableItem values, opening store pages, sharing a file, and small string and date-order
 * checks. fillSpinner and selectSpinnerItemByValue work as a pair: the first puts SelectableItem
 * rows into the adapter, and the second finds a row by its value field, casting every item to
 * SelectableItem. The methods keep no state between calls.
 */
package com.talvenor.android.text;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talvenor.android.app.SelectableItem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class AndroidUtils {
  public static float roundOneDecimal(float value) {
    // The default locale may write a comma as the decimal mark, so the comma is swapped for a dot
    // before parsing; e.g. 2.46f formats as "2.5" or "2,5", and both parse to 2.5.
    return Float.parseFloat(String.format("%.1f", value).replace(',', '.'));
  }

  public static String getAppVersionName(Context context, Class cls) {
    String versionName = null;
    try {
      // A ComponentName built from a Context takes its package from that context, so the version
      // read is that of the context's own package; an unknown package leaves the result null.
      ComponentName comp = new ComponentName(context, cls);
      PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp
          .getPackageName(), 0);
      versionName = pinfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
    }
    return versionName;
  }

  public static String readStreamToString(InputStream in) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte buffer[] = new byte[1024];
    int nread;

    try {
      // Copies in 1024-byte chunks until read returns -1; on an IOException the bytes read so far
      // are still returned, and the input stream is closed only after a full read.
      while ((nread = in.read(buffer)) != -1) {
        out.write(buffer, 0, nread);
      }
      out.close();
      in.close();
    }
    catch(IOException e) {
      // Do nothing
    }

    // Bytes are decoded with the platform default charset.
    return out.toString();
  }

  /**
   * @param headerTitles Optional header titles (may be null or empty str. array)
   */
  public static void fillSpinner(final Context context, final Spinner spinner,
      final Cursor cursor, final String textColumn, final String valueColumn,
      final String[] headerTitles, int spinnerLayout) {
    // A layout id of 0 selects the platform's simple spinner item layout.
    if (spinnerLayout == 0)
      spinnerLayout = android.R.layout.simple_spinner_item;

    ArrayAdapter<SelectableItem> adapter =
        new ArrayAdapter<SelectableItem>(context, spinnerLayout);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    if (headerTitles != null) {
      // Header rows come first and get the values -1, -2, -3 and so on in order, so
      // selectSpinnerItemByValue can tell them apart from cursor rows whose values are not
      // negative.
      int value = -1;
      for (String header : headerTitles)
        adapter.add(new SelectableItem(header, value--));
    }

    // Reads from the cursor's current position onward and leaves the cursor open; the caller must
    // place it before the first row to get every row, and must close it.
    while (cursor.moveToNext()) {
      adapter.add(new SelectableItem(cursor.getString(cursor.getColumnIndex(
          textColumn)), cursor.getInt(cursor.getColumnIndex(valueColumn))));
    }

    spinner.setAdapter(adapter);
  }

  public static void openMarketPage(Context context, String packageId) {
    try {
      // openUrl lets ActivityNotFoundException escape, which is how a missing handler for the
      // market scheme reaches the web fallback; if the fallback also fails, the exception goes to
      // the caller.
      openUrl(context, "market://details?id=" + packageId);
    }
    catch (ActivityNotFoundException e) {
      // No Google Play, open page in browser.
      openUrl(context, "http://play.google.com/store/apps/details?id="
          + packageId);
    }
  }

  private static void openUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    context.startActivity(intent);
  }

  public static void shareFile(Context context, String filePath,
      String mimeType, String subject) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);

    // Without a path only the subject is shared; the MIME type is still set.
    if (filePath != null) {
      Uri uri = Uri.fromFile(new File(filePath));
      if (uri != null)
        intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    intent.setType(mimeType);
    context.startActivity(Intent.createChooser(intent, "Share"));
  }

  public static void selectSpinnerItemByValue(Spinner spinner, int value) {
    // Scans the adapter's items in order, casting each to SelectableItem; the first match is
    // selected with animation, and a value that matches nothing leaves the selection unchanged.
    for (int position = 0; position < spinner.getCount(); position++) {
      if (((SelectableItem) spinner.getItemAtPosition(position)).value
          == value) {
        spinner.setSelection(position, true);
        break;
      }
    }
  }

  /**
   * Close a {@link Closeable closeable}, ignoring any exceptions and null objects.
   */
  public static void closeQuietly(final Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      }
      catch (Exception ex) {
        // Ignore.
      }
    }
  }

  /**
   * Replaces the first occurrence of a String in a StringBuilder.
   *
   * @param builder The builder.
   * @param str The string to be replaced.
   * @param replacement The replacement string.
   */
  public static void replaceFirstOccurrence(
      StringBuilder builder, String str, String replacement) {
    // An empty str is found at index 0, so the replacement is inserted at the front; when str is
    // absent the builder is left untouched.
    final int start = builder.indexOf(str);
    if (start != -1) {
      builder.replace(start, start + str.length(), replacement);
    }
  }

  public static boolean isDayFirstDateFormat(Context context) {
    // getDateFormatOrder lists the date fields in locale order; the result is true when the day
    // ('d') comes first, as in a day/month/year locale.
    return DateFormat.getDateFormatOrder(context)[0] == DateFormat.DATE;
  }

  public static boolean isNullOrEmpty(final String str) {
    return str == null || str.length() == 0;
  }
}
