/*
 * Adds no behaviour of its own; its constructor passes the context and a cluster's message list
 * straight to BasChatAdapter.
 */
package com.dorroria;

import android.content.Context;

import com.common.BasChatAdapter;
import com.common.ChatMessage;

import java.util.List;

public class ClusterChatAdapter extends BasChatAdapter {
	
	public ClusterChatAdapter(Context parentContext, List<ChatMessage> list) {
		super(parentContext, list);
	}
	
}
