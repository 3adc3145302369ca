/*
 * Adds the main screen's tab lists into CaldeDor's root layout and finds drawables by name. Both
 * list builders depend on CaldeDor.mInstance and its mRoot already existing.
 */
package com.common;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.main.CaldeDor;
import com.main.MyActivityManager;

/**
 * Builds the tab lists of the main screen and resolves drawables by name.
 */
public class UIHelper {

	/**
	 * Returns the list so the caller can keep it and show it when its tab is picked.
	 */
	public static ListView createListView(ListAdapter adapter) {
		ListView listView = new ListView(CaldeDor.mInstance);
		listView.setAdapter(adapter);
		addToRoot(listView);
		return listView;
	}

	public static ExpandableListView createExpandableListView(ExpandableListAdapter adapter) {
		ExpandableListView listView = new ExpandableListView(CaldeDor.mInstance);
		listView.setAdapter(adapter);
		addToRoot(listView);
		return listView;
	}

	/**
	 * The lists are created while CaldeDor is being created. Each one fills mRoot, starts hidden
	 * until CaldeDor.btnPressed shows its tab, and gets CaldeDor's context menu.
	 */
	private static void addToRoot(AbsListView listView) {
		// start tracking the current activity before CaldeDor is resumed
		MyActivityManager.getInstance();
		listView.setVisibility(View.GONE);
		// Each list fills the whole root; because they start hidden, only the shown tab takes
		// space.
		CaldeDor.mInstance.mRoot.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		CaldeDor.mInstance.registerForContextMenu(listView);
	}

	/**
	 * Looks the drawable up by name; defaultId when there is none.
	 */
	public static int getResID(Context ctx, String name, int defaultId) {
		int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
		// getIdentifier returns 0 when no drawable has that name, which selects defaultId.
		return id == 0 ? defaultId : id;
	}
}
