/*
 * Activity for one cluster's chat. onCreate takes the cluster id from the "key" bundle, finds the
 * cluster in ClusterManager's list or builds a placeholder named after the id, and binds a
 * ClusterChatAdapter to that cluster's messages. When CacheManager holds messages for the cluster
 * but none are in memory, it loads cached history up to the current time. The static mInstance
 * lets ClusterManager route incoming messages and finished picture downloads here through
 * isCluster and updateAdapter. Sending shows the local copy first and then hands the remote HTML
 * to Platform, and pulling the list down loads history from the first message's time.
 */
package com.dorroria;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.common.BaseChatDialog;
import com.common.ChatMessage;
import com.common.PictureHelper;
import com.common.PullListView;
import com.rensabex.CacheManager;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;
import com.main.RecentAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ClusterChatDialog extends BaseChatDialog {
	/**
	 * The cluster on screen; the adapter is built over its message list, so addMessage followed by
	 * a notify call updates the view.
	 */
	private PublicObject.Cluster mCluster;
	private TextView mName;
	/**
	 * The open chat screen, if any, set at the end of onCreate; ClusterManager checks it with
	 * isCluster before refreshing.
	 */
	public static ClusterChatDialog mInstance = null;
	public Handler mMainHandle =  new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// No message codes are handled; every message falls through to default.
			switch(msg.what) {
			default:
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSend:
				btnSend();
				break;
			case R.id.btnFace:
				btnFace();
				break;
			case R.id.btnBack:
				btnBack();
				break;
			case R.id.btnInfo:
				btnInfo();
				break;
			case R.id.btnMore:
				btnMore();
				break;
			}
		}
	};
	
	/**
	 * Waits 1000 ms, then ends the refresh indicator; history is loaded only when the cluster has
	 * a first message, otherwise the pull just ends.
	 */
	public PullListView.OnPullRefreshListener pullRefresh = new PullListView.OnPullRefreshListener() {
		@Override
		public void onPull() {
			 // A Handler built with no Looper argument posts to the thread that called onPull.
			 Handler handler = new Handler();  
		     handler.postDelayed(new Runnable() {  		            
		    	 @Override  
		         public void run() {
		    		mHistoryChat.endToRefresh(); 
		    		ChatMessage msg = mCluster.getFirstMessage();
		    		if(msg != null) {
		    			loadHistory(msg.getTime());
		    			mHistoryChat.scrollTo(0, 0);
		    		}
		         }  
		     }, 1000);
		}
	};

	void btnBack() { 
		finish(); 
	}
	
	void btnInfo() {
		ClusterManager.infoCluster(mCluster.dwAreaID, mCluster.dwClusterID);
	}

	void btnSend() {
		// The same HTML is filtered twice: the local form becomes the shown bubble, the remote
		// form (built with 1 and the cluster id) is sent. An empty remote form stops here, leaving
		// the input text in place.
		String strHtml = Html.toHtml(inputText.getText());
		String strLocal = UtilityTools.FilterLocalHtml(strHtml);
		String sMsg = UtilityTools.FilterRemoteHtml(1, mCluster.dwClusterID, strHtml);
		if (sMsg.length() == 0) return;
		ChatMessage m = new ChatMessage(2, strLocal);
		m.setUserID(Platform.mInstance.self_id());
		// The message is added and the list refreshed before the network call, so it shows at
		// once.
		mCluster.addMessage(m);
		mHistoryAdapter.notifyDataSetChanged();
		Platform.mInstance.send_cluster_message(mCluster.dwClusterID, sMsg);
		inputText.setText("");
	}
	
	/**
	 * The inherited mHistoryChat and mHistoryAdapter are set before the inherited overload is
	 * called with pullRefresh.
	 */
	private void setAdapterForThis() {
		setInputText((EditText) findViewById(R.id.text_editor));
		ClusterChatAdapter sa = new ClusterChatAdapter(this, mCluster.getMessages());
		mHistoryChat = (PullListView) findViewById(R.id.chatting_history_lv);
		mHistoryAdapter = sa;
		setAdapterForThis(pullRefresh);
	}
	
	/**
	 * The launch bundle, kept so onSaveInstanceState can store it again under "key".
	 */
	private Bundle mKey;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cluster_chat);

		Intent intent = getIntent();
		// Callers must put a Bundle under "key" holding "id". Without it, tb is null.
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle tb = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		// An id missing from the bundle reads as 0.
		int id = tb.getInt("id", 0);
		intent.removeExtra("key");
		// An unknown id yields a placeholder that is not added to ClusterManager's list.
		mCluster = ClusterManager.mInstance.mClusterListAdapter.getCluster(id);
		if(mCluster == null) {
		    mCluster = new PublicObject.Cluster();
		    mCluster.dwClusterID = id;
		    mCluster.sClusterName = String.valueOf(id);
	   	}
		
		CaldeDor.mInstance.updateRecent(RecentAdapter.RecentType.rtCluster, mCluster, true);

		mName = (TextView) findViewById(R.id.peerTitle);
		mName.setText(mCluster.sClusterName);
		setAdapterForThis();
		((ImageView) findViewById(R.id.btnBack)).setOnClickListener(clickListener);
		((ImageView) findViewById(R.id.btnFace)).setOnClickListener(clickListener);
		((Button) findViewById(R.id.btnSend)).setOnClickListener(clickListener);
		((ImageView) findViewById(R.id.btnMore)).setOnClickListener(clickListener);
		((ImageView) findViewById(R.id.btnInfo)).setOnClickListener(clickListener);
		// Published only after the adapter exists, so updateAdapter always has one to notify.
		mInstance = this;
		// With cached messages and an empty cluster, history loads up to now, formatted as
		// "yyyy-MM-dd HH:mm:ss"; in every other case the list scrolls to its end.
		if(CacheManager.hasClusterMessage(mCluster.dwClusterID)) {
			if(mCluster.getMessageCount() == 0) {
			    Calendar c = Calendar.getInstance();
			    Date mydate = c.getTime();
			    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    String time = fmt.format(mydate);
			    loadHistory(time);
			}else{
				mHistoryChat.setSelection(mHistoryAdapter.getCount());	
			}
		}else{
			mHistoryChat.setSelection(mHistoryAdapter.getCount());
		}
		// Clears the count that handleClusterMessage raises while this cluster's chat is not open.
		mCluster.mNewMsg = 0;
	}
	
	/**
	 * Collects cached messages for the cluster, passing 10 and the given time, hands them to
	 * initMessage, then invalidates the adapter so every row is rebuilt.
	 */
	void loadHistory(String atime) {
		ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
		CacheManager.loadClusterMessage(mCluster.dwClusterID, 10, atime, list);
		mCluster.initMessage(list);
		mHistoryAdapter.notifyDataSetInvalidated();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if still this screen, since a newer chat screen may already have replaced
		// it.
		if(mInstance == this) mInstance = null;
		super.onDestroy();
	}

	public void updateAdapter(int dwFromID)
	{
		// Updates for other clusters are ignored.
		if(mCluster.dwClusterID != dwFromID) return;
		mHistoryAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are dropped.
        if(resultCode != RESULT_OK) {
        	return;
        }
    	// IMAGE_RESULT_CODE returns a chosen picture, which is inserted into the text editor.
    	if (requestCode == IMAGE_RESULT_CODE) {
    		EditText mText = (EditText) findViewById(R.id.text_editor);
    		PictureHelper.chooseImage(data, mArrayGif, mText);
    	}
	}
	
	public boolean isCluster(int dwID) {
		if(mCluster.dwClusterID == dwID) return true;
		return false;
	}

    /**
     * Cluster chats start no audio or video calls; both requests do nothing.
     */
    @Override
    protected void askAudioCall() {
	}
    
    @Override
    protected void askVideoCall() {
    }
}
