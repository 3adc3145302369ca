/*
 * Holds one chat row's data and puts it on the widgets an adapter has bound into the public
 * fields. The order of calls matters: bind the fields, call parseMessage to split the text into
 * items and build their spans, then call displayMessage to show time, name, face and text.
 * updateMessage rebuilds only the pictures that were missing at the last build. ftpProgress drives
 * the stop button and progress bar of file rows.
 */
package com.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverix.PeerManager;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;

import java.io.File;
import java.util.ArrayList;

/**
 * One chat row: type 0 time, 1 received text, 2 sent text, 3 file send, 4 file receive. The chat
 * adapters bind the row's widgets into the public fields; any of them may stay null.
 */
public class ChatMessage
{
	public TextView    tvTime;
	public ImageView   ivFace;
	public TextView    tvName;
	public TextView    tvText;
	public ImageButton btnStop;
	public MyProgress  barProgress;

	/**
	 * One of the row types 0 to 4 listed above; it decides whether the name shows and whose face
	 * is drawn.
	 */
	private int    mType;
	private String mTime;
	private String mMessage;
	private String mFilePath;
	private int    mUserID;
	private int    mProgress;
	private int    mTaskID;

	// Sender name and face (a face file path or a decimal face index) of a received message
	private String mFromName;
	private String mFromImg;
	/**
	 * Decoded face of the sender, cached so the file is not read on every redraw; it stays null
	 * while decoding fails.
	 */
	private Bitmap mFromBmp;

	/**
	 * Filled by parseMessage; displayMessage joins the spans of these items in order.
	 */
	private ArrayList<PublicObject.MessageItem> mItems = new ArrayList<PublicObject.MessageItem>();

	public ChatMessage(int type, String text)
	{
		mType    = type;
		mMessage = text;
		// Both constructors stamp the row with the time it was created; setTime replaces that
		// stamp.
		mTime    = UtilityTools.getDateTime();
	}

	public ChatMessage(int type, PublicObject.MessageObject obj)
	{
		mType     = type;
		mMessage  = obj.getMessage();
		mUserID   = obj.dwFromID;
		mFromName = obj.sFromName;
		mFromImg  = obj.sFromImg;
		mTime     = UtilityTools.getDateTime();
	}

	public int getType()
	{
		return mType;
	}

	public String getTime()
	{
		return mTime;
	}

	public void setTime(String time)
	{
		mTime = time;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public void setMessage(String message)
	{
		mMessage = message;
	}

	public String getFilePath()
	{
		return mFilePath;
	}

	public void setFilePath(String path)
	{
		mFilePath = path;
	}

	public int getUserID()
	{
		return mUserID;
	}

	public void setUserID(int userID)
	{
		mUserID = userID;
	}

	public int getProgress()
	{
		return mProgress;
	}

	public void setProgress(int progress)
	{
		mProgress = progress;
	}

	public int getTaskID()
	{
		return mTaskID;
	}

	public void setTaskID(int taskID)
	{
		mTaskID = taskID;
	}

	/**
	 * File rows only: btnStop and barProgress must be bound. Both hide once progress reaches 100.
	 */
	public void ftpProgress(View.OnClickListener stop)
	{
		btnStop.setOnClickListener(stop);
		// At exactly 100 both widgets hide; any other value keeps them shown with the bar at that
		// value.
		if (mProgress == 100)
		{
			btnStop.setVisibility(View.GONE);
			barProgress.setVisibility(View.GONE);
		}
		else
		{
			btnStop.setVisibility(View.VISIBLE);
			barProgress.setVisibility(View.VISIBLE);
			barProgress.setProgress(mProgress);
		}
	}

	/**
	 * Splits the text into text, face and picture items and builds each item's spannable.
	 */
	public void parseMessage()
	{
		// Cleared first, so parsing the same row again does not add its items twice.
		mItems.clear();
		UtilityTools.parserMessage(mType, mMessage, mItems);
		for (PublicObject.MessageItem item : mItems)
		{
			buildItem(item);
		}
	}

	/**
	 * Rebuilds only the pictures that were not on disk yet, so a finished download replaces the
	 * wait image.
	 */
	public void updateMessage()
	{
		for (PublicObject.MessageItem item : mItems)
		{
			if (item.mReload)
			{
				buildItem(item);
			}
		}
	}

	private void buildItem(PublicObject.MessageItem item)
	{
		// Faces and pictures need the row's TextView for their context.
		if (tvText == null)
		{
			return;
		}
		if (item.mType == PublicObject.MessageItem.TYPE_PIC_FACE)
		{
			item.mStringBuilder = new ChatItemTask(FaceManager.getResIdx(item.mIdx), tvText).getStringBuilder();
		}
		else if (item.mType == PublicObject.MessageItem.TYPE_PIC_SYS)
		{
			// Marked for reload while the picture file is not on disk yet; updateMessage picks
			// this flag up later.
			item.mReload = !new File(item.mData).exists();
			item.mStringBuilder = new ChatItemTask(item.mData, tvText).getStringBuilder();
		}
		else
		{
			item.mStringBuilder = new SpannableStringBuilder(item.mData);
		}
	}

	/**
	 * Fills whichever widgets are bound: the time, the sender's name and face, and the text.
	 */
	public void displayMessage()
	{
		if (tvTime != null)
		{
			tvTime.setText(mTime);
		}
		// Only received text rows (type 1) show the sender's name.
		if (tvName != null && mType == 1)
		{
			tvName.setText(mFromName);
		}
		if (ivFace != null)
		{
			// Sent text and file send rows (types 2 and 3) show the user's own face, not the
			// stored sender face.
			if (mType == 2 || mType == 3)
			{
				displaySelfFace(ivFace);
			}
			else if (mFromImg != null)
			{
				int idx = UtilityTools.strToInt(mFromImg);
				// -1 means mFromImg is not a number, so it is taken as a face file path. For
				// example "7" picks face index 7, and a path gets decoded as a file.
				if (idx != -1)
				{
					ivFace.setImageResource(PeerManager.getImageIdx(idx));
				}
				else
				{
					if (mFromBmp == null)
					{
						mFromBmp = PictureHelper.decodeUriAsBitmap(Uri.fromFile(new File(mFromImg)));
					}
					ivFace.setImageBitmap(mFromBmp);
				}
			}
		}
		if (tvText != null)
		{
			// Items whose spans were never built are skipped, for example when tvText was not
			// bound during parseMessage.
			SpannableStringBuilder text = new SpannableStringBuilder();
			for (PublicObject.MessageItem item : mItems)
			{
				if (item.mStringBuilder != null)
				{
					text.append(item.mStringBuilder);
				}
			}
			tvText.setText(text);
			// Lets the picture and face spans be tapped
			tvText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Uses the user's face file when there is one, and the built-in face at mFaceIdx otherwise.
	 */
	public static void displaySelfFace(ImageView view)
	{
		if (Platform.mInstance.mSelf.isFaceFile())
			view.setImageBitmap(Platform.mInstance.mSelf.getFaceBmp());
		else
			view.setImageResource(PeerManager.getImageIdx(Platform.mInstance.mSelf.mFaceIdx));
	}
}
