/*
 * Lets the user browse the file system and return one file. onCreate opens the saved folder, or
 * "/" when none is saved. showDir lists a folder and keeps mFiles in step with the adapter rows.
 * onListItemClick enters a folder, or saves the current folder and ends with the picked file.
 */
package com.common;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.CacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a file to send. Opens in the last folder a file was picked from; a picked file returns
 * as the result Intent's data, a file:// Uri.
 */
public class FileManager extends ListActivity
{
	private TextView   mPath;
	private String     mCurPath;
	/**
	 * Parallel to the adapter rows: the row at position p is the file at mFiles.get(p), the "/"
	 * and ".." entries included.
	 */
	private List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_select);
		mPath = (TextView)findViewById(R.id.mPath);

		String path = CacheManager.loadCurPath(this);
		// A saved path that no longer exists, or is not a folder, falls back to "/".
		showDir(path != null && new File(path).isDirectory() ? path : "/");
	}

	/**
	 * Below the root the list starts with "/" (back to the root) and ".." (up one folder).
	 */
	private void showDir(String path)
	{
		mCurPath = path;
		mPath.setText(path);
		mFiles.clear();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		File dir = new File(path);
		// Only the root has no parent, so only the root lists without the two navigation rows.
		if (dir.getParentFile() != null)
		{
			mFiles.add(new File("/"));
			rows.add(row(R.drawable.file_back01, "/"));
			mFiles.add(dir.getParentFile());
			rows.add(row(R.drawable.file_back02, ".."));
		}

		// An unreadable folder lists as empty.
		File[] files = dir.listFiles();
		if (files != null)
		{
			// File sorts by pathname, so names come out in that order with folders and files
			// mixed.
			Arrays.sort(files);
			for (File f : files)
			{
				mFiles.add(f);
				// Folders get the folder icon; readable files get the document icon and unreadable
				// ones the other icon.
				rows.add(row(f.isDirectory() ? R.drawable.folder : (f.canRead() ? R.drawable.doc : R.drawable.other), f.getName()));
			}
		}

		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_row,
				new String[] {"icon", "text"}, new int[] {R.id.icon, R.id.text}));
	}

	private Map<String, Object> row(int icon, String text)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("icon", icon);
		map.put("text", text);
		return map;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file = mFiles.get(position);
		if (file.isDirectory())
		{
			showDir(file.getPath());
			return;
		}
		// The folder is saved only when a file is picked, not while browsing, so cancelling keeps
		// the old start folder.
		CacheManager.saveCurPath(this, mCurPath);
		Intent intent = new Intent();
		intent.setData(Uri.fromFile(file));
		setResult(RESULT_OK, intent);
		finish();
	}
}
