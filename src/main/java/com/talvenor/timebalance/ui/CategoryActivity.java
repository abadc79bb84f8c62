/*
 * Lists the categories from Program.dataStore in a ListView through a cursor adapter and lets the
 * user add, rename and remove them. Tapping a row or choosing Edit from its context menu opens an
 * input dialog prefilled with the current name, while the floating button opens an empty dialog
 * that inserts a new TaskItem. After each change, refresh requeries the adapter's cursor so the
 * list shows the stored rows. The activity manages that cursor through startManagingCursor, so it
 * follows the activity lifecycle.
 */
package com.talvenor.timebalance.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.android.app.ActivityLauncher;
import com.talvenor.android.app.Dialogs;
import com.talvenor.android.text.AndroidUtils;
import com.talvenor.timebalance.R;
import com.talvenor.timebalance.data.TimeBalanceDatabase;
import com.talvenor.timebalance.model.TaskItem;

/**
 * The category editor allows to view, rename, add and remove categories.
 * 
 */
public class CategoryActivity extends NavigationDrawerActivity
{
	private ListView categoryList;
	private FloatingActionButton addButton;

	
	/**
	 * Binds the "name" column of each cursor row to one list row; ViewHolder caches the TextView
	 * so bindView needs no findViewById per row.
	 */
	private final class CategoryAdapter extends CursorAdapter
	{
		private final class ViewHolder
		{
			TextView nameView;
		}
		
		/**
		 * Constructor.
		 */
		public CategoryAdapter(Context context, Cursor cursor)
		{
			super(context, cursor);
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor)
		{
			// The holder was attached as the view's tag in newView.
			ViewHolder holder = (ViewHolder) view.getTag();

			String name = TimeBalanceDatabase.getString(cursor, "name");
			holder.nameView.setText(name);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.category_list_item, null, false);
			ViewHolder holder = new ViewHolder();

			holder.nameView = (TextView) view.findViewById(R.id.tvName);

			view.setTag(holder);
			return view;
		}
	}
	
	/**
	 * Opens a dialog to rename a category with the specified identifier.
	 */
	private void renameCategory(final int id)
	{
		// Scans a fresh category cursor for the matching _id; if none matches, text stays null and
		// the dialog opens empty.
		String text = null;
		Cursor cur = Program.dataStore.queryCategories();
		while (cur.moveToNext()) {
			if (TimeBalanceDatabase.getInt(cur, "_id") == id) {
				text = TimeBalanceDatabase.getString(cur, "name");
				break;
			}
		}
		// This cursor is not managed by the activity, so it is closed here once the name has been
		// read.
		cur.close();
		
		Dialogs.showInputDialog(this, "Rename Category",
				text, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The dialog hands its EditText to the listener as the view.
				String name = ((EditText) view).getText().toString();
				Program.dataStore.renameCategory(id, name);
				refresh();
				Toast.makeText(CategoryActivity.this,
						"Category renamed successfully.",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	final void refresh()
	{
		// Re-runs the query of the adapter's cursor so the list picks up inserts, renames and
		// deletes.
		Cursor cur = ((CursorAdapter)categoryList.getAdapter()).getCursor();
		cur.requery();
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// For a CursorAdapter the row id is the row's _id column, so this is the category id.
		final int categoryId = (int) info.id;
		
		switch (item.getItemId()) {
			case (R.id.menEdit):
				renameCategory(categoryId);
				break;

			case (R.id.menRemove):
	    		Dialogs.showYesNoDialog(this, 
	    				"Remove Category",
	    	    		"Confirm removal? (associated activities will not be deleted)",
	    	    		"Yes", "No",
	    	    		new View.OnClickListener() {
	    	    			@Override
	    	    			public void onClick(View v) {
	    	    				// The delete runs only when the user picks "Yes".
	    	    				Program.dataStore.deleteCategory(categoryId);
	    	    				refresh();
	    	    			}
	    		});
				break;
		}

		// Runs as soon as either dialog is shown, before it is answered; each dialog listener
		// refreshes again after its own change.
		refresh();
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		inflateContent(R.layout.categories, false);

		this.categoryList = (ListView) this.findViewById(android.R.id.list);
		// The empty view is shown in place of the list while the cursor has no rows.
		this.categoryList.setEmptyView(findViewById(android.R.id.empty));
		
		// Long-pressing a row calls onCreateContextMenu, and the chosen item is handled in
		// onContextItemSelected.
		registerForContextMenu(this.categoryList);

		Cursor cursor = Program.dataStore.queryCategories();
		// The activity deactivates, requeries and closes this cursor along with its lifecycle.
		startManagingCursor(cursor);
		
		this.categoryList.setAdapter(new CategoryAdapter(this, cursor));
		this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position,
		    		long id) {
		              // Moves the adapter's shared cursor to the tapped row to read its _id before
		              // opening the rename dialog.
		              Cursor cur = ((CursorAdapter)parent.getAdapter()).getCursor();
		              cur.moveToPosition(position);
		              renameCategory(TimeBalanceDatabase.getInt(cur, "_id"));
		     }
		});
		
		this.addButton=(FloatingActionButton)findViewById(R.id.fabAdd);
		this.addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialogs.showInputDialog(CategoryActivity.this, "New Category", null,
						new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						String name = ((EditText) v).getText().toString();
						
						// A null or empty name adds nothing and shows no toast.
						if (!AndroidUtils.isNullOrEmpty(name)) {						
							// The new category is built from its name alone and passed to
							// insertCategory.
							TaskItem category = new TaskItem(name);
							
							Program.dataStore.insertCategory(category);
							refresh();
		
							Toast.makeText(CategoryActivity.this,
									"Category added successfully.",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}			
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// Provides the menEdit and menRemove entries handled in onContextItemSelected.
		inflater.inflate(R.menu.category_context, menu);
		menu.setHeaderTitle("Category");
	}
	
	@Override
   public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
       
           // The home button returns to MainActivity through ActivityLauncher.launchClearTop.
           case android.R.id.home:
               // go back to main activity
               ActivityLauncher.launchClearTop(this, MainActivity.class);
               return true;

           default:
                return super.onOptionsItemSelected(item);
       }
   }
}
