/*
 * Builds the chat row views for one peer conversation: sent and received text messages and sent
 * and received file transfers. Each builder inflates its layout and sets the avatar. It then
 * stores the row's widgets on the ChatMessage, so later updates to that message reach the row.
 * File rows get stop and open listeners from addStopFtpCallback, which calls into the
 * PeerChatDialog given to setPeerChat, so that dialog must be set before those listeners fire.
 */
package com.draverix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.common.BasChatAdapter;
import com.common.ChatMessage;
import com.common.FileUtils;
import com.common.MyProgress;
import com.rensabex.Platform;
import com.rensabex.PublicObject;

import java.util.List;

public class PeerChatAdapter extends BasChatAdapter
{
	private PeerChatDialog  mPeerChat;
	protected static final String TAG = "PeerChatAdapter";
	
	public PeerChatAdapter(Context ctx, List<ChatMessage> list)
	{
		super(ctx, list);
	}
	
	public void setPeerChat(PeerChatDialog peer)
	{
		this.mPeerChat = peer;
	}
	
	//发送方
	@Override
	public View getMsgSendView(ChatMessage ent) 
	{
		View convertView = LayoutInflater.from(context).inflate(R.layout.chatting_item_to, null);
		ImageView faceView = (ImageView)convertView.findViewById(R.id.to_face);
		// Only the user's own messages get an avatar here; other senders keep the layout's default
		// image.
		if (ent.getUserID() == Platform.mInstance.self_id())
		{
			// A face file shows as a bitmap; otherwise the face index is mapped to a built-in
			// image by PeerManager.getImageIdx.
			if(Platform.mInstance.mSelf.isFaceFile())
				faceView.setImageBitmap(Platform.mInstance.mSelf.getFaceBmp());
			else
				faceView.setImageResource(PeerManager.getImageIdx(Platform.mInstance.mSelf.mFaceIdx));
		}
		ent.ivFace = faceView;
		ent.tvText = (TextView)convertView.findViewById(R.id.chatting_content_itv);
		ent.tvTime = (TextView)convertView.findViewById(R.id.chatting_time_tv);
		return convertView;
	}
	
	//接收方
	@Override
	public View getMsgRecvView(ChatMessage ent)
	{
		View convertView = LayoutInflater.from(context).inflate(R.layout.chatting_item_from, null);
		PublicObject.PeerItem item = PeerManager.getPeer(ent.getUserID());
		// If the sender is not known to PeerManager, the row is returned bare and the message
		// keeps any widget references it held before.
		if(item != null)
		{
			ImageView faceView = (ImageView)convertView.findViewById(R.id.from_face);
			if(item.isFaceFile())
				faceView.setImageBitmap(item.getFaceBmp());
			else
				faceView.setImageResource(PeerManager.getImageIdx(item.mFaceIdx));
			ent.ivFace = faceView;
			
			ent.tvText   = (TextView)convertView.findViewById(R.id.chatting_content_itv);
			ent.tvTime   = (TextView)convertView.findViewById(R.id.chatting_time_tv);
		}
		return convertView;
	}
	
	//增加接口调用事件
	void addStopFtpCallback(View convertView, final ChatMessage ent) 
	{
		//增加点停止事件
		View.OnClickListener stopFtpLis = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Stopping clears the task id and sets progress to 100 before refreshing. Because
				// the open listener only checks for 100, a later tap on a stopped row also tries
				// to open the file path.
				mPeerChat.stopFile(ent.getTaskID());
				ent.setTaskID(0);
				ent.setProgress(100);
				ent.setTime("您已经终止了文件传输");
				mPeerChat.handleFtpProgress();
			}
		};
		View.OnClickListener openFtpLis = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Any other progress value, such as 40 during a transfer, makes the tap do
				// nothing.
				if (ent.getProgress() != 100)
					return;
				String strPath = ent.getFilePath();
				FileUtils.openFileEx(strPath, mPeerChat);
			}
		};
		ent.ftpProgress(stopFtpLis);
		// tvTime must already be assigned by the calling view builder, or this line fails.
		ent.tvTime.setText(ent.getTime());
		convertView.setOnClickListener(openFtpLis);
	}
	
	@Override
	public View getFtpSendView(ChatMessage ent) 
	{
		View convertView = LayoutInflater.from(context).inflate(R.layout.ftp_send, null);
		ImageView faceView = (ImageView)convertView.findViewById(R.id.to_face);
		
		// As in getMsgSendView, the avatar is filled only for the user's own id.
		if (ent.getUserID() == Platform.mInstance.self_id())
			ChatMessage.displaySelfFace(faceView);
		
		((ImageView) convertView.findViewById(R.id.contactIcon)).setImageResource(R.drawable.doc);
		ent.tvText = (TextView) convertView.findViewById(R.id.name);
		ent.tvTime = (TextView) convertView.findViewById(R.id.signature);
		ent.btnStop   = (ImageButton) convertView.findViewById(R.id.btnStop);
		ent.barProgress = (MyProgress) convertView.findViewById(R.id.progressBar);
		//添加回调函数
		addStopFtpCallback(convertView, ent);
		return convertView;
	}
	
	//接收方
	@Override
	public View getFtpRecvView(ChatMessage ent)
	{
		View convertView = LayoutInflater.from(context).inflate(R.layout.ftp_recv, null);
		PublicObject.PeerItem item = PeerManager.getPeer(ent.getUserID());
		// An unknown sender gets neither stored widgets nor listeners.
		if(item != null)
		{
			ImageView faceView = (ImageView)convertView.findViewById(R.id.from_face);
			if(item.isFaceFile())
				faceView.setImageBitmap(item.getFaceBmp());
			else
				faceView.setImageResource(PeerManager.getImageIdx(item.mFaceIdx));
			((ImageView) convertView.findViewById(R.id.contactIcon)).setImageResource(R.drawable.doc);
			ent.tvText = (TextView) convertView.findViewById(R.id.name);
			ent.tvTime = (TextView) convertView.findViewById(R.id.signature);
			ent.btnStop   = (ImageButton) convertView.findViewById(R.id.btnStop);
			ent.barProgress = (MyProgress) convertView.findViewById(R.id.progressBar);
			
			//添加回调函数
			addStopFtpCallback(convertView, ent);
		}
		return convertView;
	}
	
}
