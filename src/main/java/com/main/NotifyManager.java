/*
 * Posts status-bar notifications for incoming peer files and messages. Each notification opens
 * PeerChatDialog with the sender's ID under "id" in a "key" bundle. inital must run first, because
 * it publishes the singleton and fetches the system NotificationManager that both add methods use.
 * The user ID serves as both the notification ID and the PendingIntent request code. So each user
 * has at most one notification, and a new one for that user replaces the old.
 */
package com.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.CaldeDor.R;
import com.draverix.PeerChatDialog;

public class NotifyManager
{
	public static NotifyManager mInstance;
    public NotificationManager mNotifyManager;
    
    public void inital()
    {
    	mInstance = this;
    	mNotifyManager = (NotificationManager)CaldeDor.mInstance.getSystemService(CaldeDor.mInstance.NOTIFICATION_SERVICE);
    }
    
    public void uninital()
    {
    	// Guards against a call made before inital; cancelAll removes every notification this app
    	// posted.
    	if ( mNotifyManager != null )
    		mNotifyManager.cancelAll();
    }
    
    public void addPeerFtp(int user, String fileName) 
    {
        PendingIntent contentIntent;
        Notification n;

        // The Chinese text says roughly "a file from user <id>: <name>"; it is used as both the
        // ticker and the body.
        String tip = "有用户" + user + "发来的文件" + fileName;

        Intent notificationIntent = new Intent(CaldeDor.mInstance, PeerChatDialog.class);
        Bundle key = new Bundle();
        key.putInt("id", user);

        notificationIntent.putExtra("key", key);
        // CLEAR_TOP brings an existing PeerChatDialog forward and closes the activities above it,
        // rather than stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT puts the new extras into any pending intent already held for this
        // user's request code, so a tap opens with the latest bundle.
        contentIntent = PendingIntent.getActivity(CaldeDor.mInstance, user, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        n = new Notification(R.drawable.logo, tip, System.currentTimeMillis());
        // Auto-cancel removes the notification when tapped, and the ongoing flag keeps it from
        // being swiped away.
        n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        
        CharSequence contentTitle = "消息通知";
        n.setLatestEventInfo(CaldeDor.mInstance, contentTitle, tip, contentIntent);

        mNotifyManager.notify(user, n);
    }

    public void addPeerMessage(int user, String title, String message) 
    {
        PendingIntent contentIntent;
        Notification n;

        Intent notificationIntent = new Intent(CaldeDor.mInstance, PeerChatDialog.class);
        Bundle key = new Bundle();
        key.putInt("id", user);

        notificationIntent.putExtra("key", key);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        contentIntent = PendingIntent.getActivity(CaldeDor.mInstance, user, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Unlike addPeerFtp, the caller supplies both the title and the text, and the message also
        // serves as the ticker.
        n = new Notification(R.drawable.logo, message, System.currentTimeMillis());
        n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        
        n.setLatestEventInfo(CaldeDor.mInstance, title, message, contentIntent);

        mNotifyManager.notify(user, n);
    }
}
