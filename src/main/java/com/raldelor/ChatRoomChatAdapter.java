/*
 * Shows chat room messages through the shared chat adapter base class, unchanged.
 */
package com.raldelor;

import android.content.Context;

import com.common.BasChatAdapter;
import com.common.ChatMessage;

import java.util.List;

public class ChatRoomChatAdapter extends BasChatAdapter {

	public ChatRoomChatAdapter(Context context, List<ChatMessage> data) {
		super(context, data);
	}
}
