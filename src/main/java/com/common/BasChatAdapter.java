/*
 * Builds chat-history rows from a list of ChatMessage, picking a layout by message type and
 * binding the row's widgets into fields of the message itself. getView inflates a fresh row the
 * first time a message is shown and tags it with a ViewHolder. A recycled row is reused only when
 * its tag names that same message, which then gets updateMessage instead of parseMessage.
 * File-transfer rows also refresh their stop button and progress bar when reused.
 */
package com.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.Platform;

import java.util.List;

public abstract class BasChatAdapter extends BaseAdapter 
{
	/**
	 * Row tag: msg is the message the row was built for and decides reuse, and flag keeps that
	 * message's type, where 3 or 4 marks a file-transfer row.
	 */
	static class ViewHolder 
	{
		ChatMessage     msg;
        int             flag;
	}

	protected List<ChatMessage> chatMessages;
	protected Context           context;

	public BasChatAdapter(Context context, List<ChatMessage> chatMessages) 
	{
		this.context = context;         
		this.chatMessages = chatMessages;
	}

	@Override
	public int getCount() 
	{
		return chatMessages.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids equal positions, so an item's id shifts when messages are inserted ahead of it.
		return position;
	}

	public View getTimeView(ChatMessage chatMessage)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.chatting_item_time, null);
        chatMessage.tvTime = (TextView)convertView.findViewById(R.id.chatting_date);
        return convertView;
	}
	
	/**
	 * Outgoing text row; the name label is filled once here with the nickname of Platform's mSelf.
	 */
	public View getMsgSendView(ChatMessage chatMessage)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.chatroom_to, null);
        
        chatMessage.ivFace = (ImageView)convertView.findViewById(R.id.to_face);
        chatMessage.tvName = (TextView)convertView.findViewById(R.id.tvName);
        chatMessage.tvText = (TextView)convertView.findViewById(R.id.chatting_content_itv);   
        chatMessage.tvTime = (TextView)convertView.findViewById(R.id.chatting_time_tv);
        chatMessage.tvName.setText(Platform.mInstance.mSelf.getNickName());
        
        return convertView;
	}

	/**
	 * Incoming text row; binds the same four fields but sets no name.
	 */
	public View getMsgRecvView(ChatMessage chatMessage)
	{	
		LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.chatroom_from, null);
        
        chatMessage.ivFace = (ImageView)convertView.findViewById(R.id.from_face);
        chatMessage.tvName = (TextView)convertView.findViewById(R.id.tvName);
        chatMessage.tvText = (TextView)convertView.findViewById(R.id.chatting_content_itv);
        chatMessage.tvTime = (TextView)convertView.findViewById(R.id.chatting_time_tv);
       
        return convertView;
	}
	
	/**
	 * File-send row: tvText and tvTime point at the name and signature labels, and the stop button
	 * and progress bar are bound before ftpProgress(null) is called.
	 */
	public View getFtpSendView(ChatMessage chatMessage)
	{	
		LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.ftp_send, null);
        
        ((ImageView)convertView.findViewById(R.id.contactIcon)).setImageResource(R.drawable.doc);
        
        chatMessage.ivFace = (ImageView)convertView.findViewById(R.id.to_face);
        chatMessage.tvText = (TextView)convertView.findViewById(R.id.name);
        chatMessage.tvTime = (TextView)convertView.findViewById(R.id.signature);
        
        chatMessage.btnStop = (ImageButton)convertView.findViewById(R.id.btnStop);
        chatMessage.barProgress = (MyProgress)convertView.findViewById(R.id.progressBar);
        
        chatMessage.ftpProgress(null);
        
        return convertView;
	}

	/**
	 * Same as getFtpSendView, but with the ftp_recv layout and the from_face icon.
	 */
	public View getFtpRecvView(ChatMessage chatMessage)
	{	
		LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.ftp_recv, null);
        
        ((ImageView)convertView.findViewById(R.id.contactIcon)).setImageResource(R.drawable.doc);
        
        chatMessage.ivFace = (ImageView)convertView.findViewById(R.id.from_face);
        chatMessage.tvText = (TextView)convertView.findViewById(R.id.name);
        chatMessage.tvTime = (TextView)convertView.findViewById(R.id.signature);
        
        chatMessage.btnStop = (ImageButton)convertView.findViewById(R.id.btnStop);
        chatMessage.barProgress = (MyProgress)convertView.findViewById(R.id.progressBar);
        
        chatMessage.ftpProgress(null);
        
        return convertView;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final ChatMessage chatMessage = chatMessages.get(position);
		
		ViewHolder tHolder = null;
		if (convertView != null)
		{
			tHolder = (ViewHolder)convertView.getTag();	
		}
		
		// Reuse the view when it already shows this message; only refresh it
		if (convertView != null && (tHolder == null || chatMessage == tHolder.msg)) 
		{
			// Uses the widgets the message bound when its row was inflated. At progress 100 both
			// are hidden; otherwise both show, so progress 42 sets the bar to 42.
			if (tHolder.flag == 4 || tHolder.flag == 3)
			{
				if (chatMessage.getProgress() == 100)
				{
					chatMessage.btnStop.setVisibility(View.GONE);
					chatMessage.barProgress.setVisibility(View.GONE);
				}
				else
				{
					chatMessage.btnStop.setVisibility(View.VISIBLE);
					chatMessage.barProgress.setVisibility(View.VISIBLE);
					chatMessage.barProgress.setProgress(chatMessage.getProgress());
				}
			}
            chatMessage.updateMessage();
		}
		else
		{ 
			// A recycled row built for another message is not rebound; a new row is inflated so
			// that each message keeps its own views.
			tHolder = new ViewHolder();
			tHolder.msg  = chatMessage;
			
		    tHolder.flag = chatMessage.getType();	
	
			// Types 0 to 4 are time, received text, sent text, file send and file receive; any
			// other type returns the convertView passed in, untouched.
			if (chatMessage.getType() == 0)
			{
				convertView = getTimeView(chatMessage);
			}
			else if (chatMessage.getType() == 1)
			{
				convertView = getMsgRecvView(chatMessage);
			}
			else if (chatMessage.getType() == 2)
			{
				convertView = getMsgSendView(chatMessage);
			}
			else if (chatMessage.getType() == 3)
			{
				convertView = getFtpSendView(chatMessage);
			}			
			else if (chatMessage.getType() == 4)
			{
				convertView = getFtpRecvView(chatMessage);
			}
			else
			{
				return convertView;
			}
			
			// Only a newly built row is parsed; reused rows get updateMessage above.
			chatMessage.parseMessage();
			
			convertView.setTag(tHolder);
		}
		
		// Both paths reach this line, so displayMessage runs on every getView call.
		chatMessage.displayMessage();
     
		return convertView;
	}


}
