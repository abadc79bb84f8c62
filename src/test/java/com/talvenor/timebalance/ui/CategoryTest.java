/*
 * Robolectric UI tests for CategoryActivity. Categories are inserted straight through
 * Program.dataStore, then the screen's ListView is driven by taps, long taps and the AlertDialogs
 * they open. Both helpers idle the main looper after acting, so list reloads and toasts have
 * landed before anything is asserted.
 */
package com.talvenor.timebalance.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.talvenor.timebalance.R;
import com.talvenor.timebalance.model.Task;
import com.talvenor.timebalance.model.TaskItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    /**
     * Asks the adapter for a fresh view per position, so rows off screen count too, and joins each
     * tvName text with a trailing comma; three rows give "Home,Leisure,Work,". The looper is idled
     * first so a pending cursor reload is applied.
     */
    private static String names(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            b.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText()).append(',');
        return b.toString();
    }

    /**
     * Finds the EditText of the latest AlertDialog, types text and presses the positive button,
     * returning what the field held before so callers can check the prefilled old name. The dialog
     * must hold an EditText; if it holds several, the last focusable one is used.
     */
    private static String answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = null;
        for (View v : d.getWindow().getDecorView().getFocusables(View.FOCUS_DOWN))
            if (v instanceof EditText) input = (EditText) v;
        String shown = input.getText().toString();
        input.setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    // Lists by name; add asks a name (an empty one adds nothing, says nothing); a tap renames the tapped row.
    @Test
    public void addAndRenameByTap() {
        for (String name : new String[] { "Work", "Home", "Leisure" })
            Program.dataStore.insertCategory(new TaskItem(name));
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Home,Leisure,Work,", names(list));
        activity.findViewById(R.id.fabAdd).performClick();
        answer("");
        assertNull(ShadowToast.getLatestToast());
        activity.findViewById(R.id.fabAdd).performClick();
        answer("Garden");
        assertEquals("Category added successfully.", ShadowToast.getTextOfLatestToast());
        // After answer idled the looper, Garden sorts first and position 1 is Home; this id is
        // passed with the click below, and the prefilled "Home" proves the activity acts on it.
        long home = list.getItemIdAtPosition(1);
        assertEquals("Garden,Home,Leisure,Work,", names(list));
        // as a D-pad click: the row id kept from the selection, the cursor left where drawing put it
        list.performItemClick(list.getChildAt(1), 1, home);
        assertEquals("Home", answer("House"));
        assertEquals("Category renamed successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Garden,House,Leisure,Work,", names(list));
    }

    // The context menu's Rename renames; Remove asks, and on Yes deletes the category while its activities stay, without category.
    @Test
    public void contextMenuRenamesAndRemoves() {
        Task task = new Task();
        task.name = "Mail";
        task.categoryId = Program.dataStore.insertCategory(new TaskItem("Work"));
        Program.dataStore.insertTask(task);
        Program.dataStore.insertCategory(new TaskItem("Home"));
        ListView list = Robolectric.buildActivity(CategoryActivity.class).setup().get().findViewById(android.R.id.list);
        assertEquals("Home,Work,", names(list));
        // Long click on the second row (Work, after sorting) opens the context menu as an
        // AlertDialog; item 0 is Rename and item 1 is Remove.
        list.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Work", answer("Office"));
        // Remove is confirmed twice: first with the negative button, after which the names check
        // at the top of the next pass proves both rows stayed, then with the positive button,
        // which deletes Office.
        for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            assertEquals("Home,Office,", names(list));
            list.getChildAt(1).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        }
        assertEquals("Home,", names(list));
        // The task keeps its name but its categoryId drops to 0, the value for no category.
        assertEquals("Mail", Program.dataStore.getTask(task.id).name);
        assertEquals(0, Program.dataStore.getTask(task.id).categoryId);
    }
}
