/*
 * Builds each screen inside the navigation_drawer layout. A subclass calls inflateContent from
 * onCreate in place of setContentView. inflateContent then sets the toolbar, the optional drawer
 * toggle and the drawer list. Drawer taps are resolved by position into SCREENS.
 */
package com.talvenor.timebalance.ui;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvenor.android.app.ActivityLauncher;
import com.talvenor.timebalance.R;

/**
 * A screen with a toolbar and a drawer that reaches the top-level screens, in the order of the
 * drawerItems array.
 */
public class NavigationDrawerActivity extends AppCompatActivity {
	/**
	 * Indexed by the drawer position. drawerItems must list the screens in this order and have no
	 * more entries than this array.
	 */
	private static final Class<?>[] SCREENS = { MainActivity.class, CategoryActivity.class,
			CategoryStatsActivity.class, PreferencesActivity.class };

	protected DrawerLayout drawerLayout;

	/**
	 * Puts the layout into the drawer's content frame. A top-level screen gets the drawer toggle,
	 * any other the Up arrow.
	 */
	protected void inflateContent(int layoutResId, boolean topLevel) {
		setContentView(R.layout.navigation_drawer);
		// The screen's layout is attached directly into contentFrame.
		getLayoutInflater().inflate(layoutResId, (ViewGroup) findViewById(R.id.contentFrame), true);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Up is always enabled. On a top-level screen the toggle below replaces the arrow with the
		// drawer icon.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		if (topLevel) {
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					R.string.drawer_open, R.string.drawer_close);
			drawerLayout.addDrawerListener(toggle);
			// syncState matches the indicator to whether the drawer is open.
			toggle.syncState();
		}

		ListView drawerList = (ListView) findViewById(R.id.drawerList);
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.drawerItems)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawers();
				// Tapping the screen already shown only closes the drawer.
				if (SCREENS[position] == NavigationDrawerActivity.this.getClass())
					return;
				// Position 0 goes through launchClearTop; every other position starts a new
				// instance on top.
				if (position == 0)
					ActivityLauncher.launchClearTop(NavigationDrawerActivity.this, MainActivity.class);
				else
					startActivity(new Intent(NavigationDrawerActivity.this, SCREENS[position]));
			}
		});
	}
}
