/*
 * Maps face indexes, as carried in messages, to drawable resources and back. It also builds the
 * matching name list the face grid uses. The table order is the mapping itself: index i is
 * drawable face i.
 */
package com.common;

import com.CaldeDor.R;

/**
 * The emoticons face0..face39. A face's index is what a message carries as {\emotion\INDEX}.
 */
public class FaceManager
{
	/**
	 * Reordering this table changes which face every stored or received index shows.
	 */
	private static final int[] faceIds = {
		R.drawable.face0, R.drawable.face1, R.drawable.face2, R.drawable.face3, R.drawable.face4,
		R.drawable.face5, R.drawable.face6, R.drawable.face7, R.drawable.face8, R.drawable.face9,
		R.drawable.face10, R.drawable.face11, R.drawable.face12, R.drawable.face13, R.drawable.face14,
		R.drawable.face15, R.drawable.face16, R.drawable.face17, R.drawable.face18, R.drawable.face19,
		R.drawable.face20, R.drawable.face21, R.drawable.face22, R.drawable.face23, R.drawable.face24,
		R.drawable.face25, R.drawable.face26, R.drawable.face27, R.drawable.face28, R.drawable.face29,
		R.drawable.face30, R.drawable.face31, R.drawable.face32, R.drawable.face33, R.drawable.face34,
		R.drawable.face35, R.drawable.face36, R.drawable.face37, R.drawable.face38, R.drawable.face39
	};

	/**
	 * Filled by the static block below with "face0".."face39", so a lookup by name finds the same
	 * drawable as faceIds[i].
	 */
	public static String[] faceNames = new String[faceIds.length];

	static
	{
		for (int i = 0; i < faceIds.length; i++)
		{
			faceNames[i] = "face" + i;
		}
	}

	public static int getFaceCount()
	{
		return faceIds.length;
	}

	/**
	 * An index outside the table, as a peer may send, shows face0.
	 */
	public static int getResIdx(int faceIndex)
	{
		if (faceIndex < 0 || faceIndex >= faceIds.length)
		{
			// For example, index 40 or -1 falls back to index 0.
			faceIndex = 0;
		}
		return faceIds[faceIndex];
	}

	/**
	 * Returns -1 for an id that is not a face.
	 */
	public static int getFaceIdx(int resId)
	{
		// A linear search of the 40 entries; the first match gives the index.
		for (int i = 0; i < faceIds.length; i++)
		{
			if (faceIds[i] == resId)
			{
				return i;
			}
		}
		return -1;
	}
}
