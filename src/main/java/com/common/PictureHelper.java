package com.common;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.main.MyActivityManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PictureHelper
{
	/**
	 * Returns null when the image is missing or cannot be decoded, e.g. while it still downloads.
	 * A content:// Uri is read through the current activity.
	 */
	public static Bitmap decodeUriAsBitmap(Uri uri)
	{
		Bitmap bitmap = null;
		try {
			InputStream in;
			// Only the "file" scheme is opened as a plain path; every other scheme is handed to
			// the content resolver.
			if ("file".equals(uri.getScheme()))
				in = new FileInputStream(uri.getPath());
			else
				in = MyActivityManager.getInstance().getCurrentActivity().getContentResolver().openInputStream(uri);
			// decodeStream returns null for data it cannot decode, so a partial download also
			// gives null.
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			// missing or unreadable: null
		}
		return bitmap;
	}

	/**
	 * The picked image comes back to the activity's onActivityResult with this requestCode, where
	 * chooseImage can handle it.
	 */
	public static void showGallery(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Inserts the picked picture into the input box by its file path.
	 */
	public static void chooseImage(Intent data, ArrayList<ChatItemTask> tasks, EditText edit)
	{
		Uri uri = data.getData();
		if (uri == null)
		{
			return;
		}
		String path = null;
		if ("file".equals(uri.getScheme()))
		{
			path = uri.getPath();
		}
		else
		{
			// A content Uri is turned into a file path through the media DATA column; a missing
			// cursor or an empty result leaves path null.
			Cursor c = edit.getContext().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (c != null)
			{
				if (c.moveToFirst())
				{
					path = c.getString(0);
				}
				c.close();
			}
		}
		if (path == null)
		{
			return;
		}
		// The task is only queued with the caller's list here; the picture is attached to the edit
		// box through the ChatItemTask.
		tasks.add(new ChatItemTask(path, edit));
	}
}
