/*
 * Opens a file in another app, picking the MIME type from its extension.
 */
package com.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

public class FileUtils
{
	/**
	 * Opens the file with whatever app views its type, found from the extension.
	 */
	public static void openFileEx(String path, Context ctx)
	{
		// For example "/a/b.PDF" gives "pdf"; a path with no dot has lastIndexOf -1 and the whole
		// path is used as the extension.
		String ext  = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null)
		{
			// An unknown extension falls back to a type that any viewer may accept.
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), type);
		// Needed because ctx need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, "没有可以打开此文件的程序", Toast.LENGTH_SHORT).show();
		}
	}
}
