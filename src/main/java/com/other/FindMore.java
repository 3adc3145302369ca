/*
 * Search screen for users, clusters and online users that shows results one page at a time. Each
 * search button sets mMode, clears the list and shows a progress dialog, then schedules the query
 * on mTimer 500 ms later. The query runs on the timer thread and posts its result list to
 * mMainHandle. The handlers there update the page counters and labels on the main thread and pass
 * the list to FindMoreAdapter. mIdx carries the page index between clicks, and tapping a result
 * asks to befriend that user or join that cluster.
 */
package com.other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.CaldeDor.R;
import com.dorroria.ClusterManager;
import com.common.DialogHelper;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;
import com.draverix.PeerManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FindMore extends Activity {

	/**
	 * Set in onCreate and used as the Context for load dialogs, toasts, and friend or join
	 * requests.
	 */
	public static FindMore mInstance;
	/**
	 * Needs CaldeDor.mInstance to be set. The bundle under "key" is empty.
	 */
	public static void showFindMore(){
		Intent i = new Intent(CaldeDor.mInstance, FindMore.class);
		Bundle bundle = new Bundle();
		i.putExtra("key", bundle);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CaldeDor.mInstance.startActivity(i);
	}
	
	EditText edFind;
	TextView mTvOnline;
	TextView mTvUserID;
	TextView mTvUserName;
	ListView mListView;
	FindMoreAdapter mAdapter;

	/**
	 * mIdx is the page index. mMode: 0 online, 1 user ID, 2 nickname, 3 email, 4 category, 5
	 * cluster ID, 6 cluster name. Switching mode, or a new user search term, resets mIdx to 0.
	 */
	int mIdx = 0;
	int mMode = 0;
	String mOldValue;

	private Timer mTimer = new Timer("FindTimer");
	
	/**
	 * Bound to the thread that constructs the activity, so queries running on the timer thread
	 * reach the views only through the messages posted here.
	 */
	public Handler mMainHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Platform.retFindUser:handleUser(msg);break;
			case Platform.retFindCluster:handleCluster(msg);break;
			case Platform.retOnline:handleOnline(msg);break;
			default:break;
			}
			super.handleMessage(msg);
		}
	};

	void handleUser(Message msg)
	{
		// arg1 of 1 marks a failed query and restores the Find button label; arg1 of 0 carries a
		// result list in obj.
		if (msg.arg1 == 1) 
		{
			showToast("查询用户信息失败");
			btnFind.setText(getString(R.string.find));
		}
		else if(msg.arg1 == 0) 
		{
			@SuppressWarnings("unchecked")
			ArrayList<PublicObject.SimplUser> list = (ArrayList<PublicObject.SimplUser>)msg.obj;
			// A full page of 30 means more may follow, so mIdx advances and the label offers to
			// continue. Example: the first page returns 30, mIdx becomes 1 and the label shows 30;
			// the next click with the same text asks for page 1.
			if(list.size() == 30){
				//还有更多
				mIdx += 1;
				int cnt = mIdx*30;
				if(mMode == 1){
					mTvUserID.setTextColor(0xff22b14c);
					mTvUserID.setText("点击继续("+cnt+")");
				}else if (mMode == 2) {
					mTvUserName.setTextColor(0xff22b14c);
					mTvUserName.setText("点击继续("+cnt+")");
				}
			}else {
				// A short page ends the search. The total is the full pages plus this page: mIdx 1
				// with 12 results gives 1*30+12 = 42. mIdx then returns to 0, so the next click
				// starts again from the first page.
				int cnt = mIdx*30+list.size();
				if(mMode == 1){
					mTvUserID.setTextColor(0xffff0000);
					mTvUserID.setText("查询完毕("+cnt+")");
				}else if (mMode == 2) {
					mTvUserName.setTextColor(0xffff0000);
					mTvUserName.setText("查询完毕("+cnt+")");
				}
				mIdx = 0;
			}
			find_user_result(list);
		}
	}
	
	void handleOnline(Message msg)
	{
		@SuppressWarnings("unchecked")
		ArrayList<PublicObject.SimplUser> list = (ArrayList<PublicObject.SimplUser>)msg.obj;
		// Online results come in pages of 10, and arg1 of 0 means more remain; arg2 is shown after
		// the slash. Example: mIdx 2 and a final page of 4 give 2*10+4 = 24.
		if(msg.arg1 == 0)
		{
			//还有更多
			mIdx += 1;
			int cnt = mIdx*10;
			mTvOnline.setTextColor(0xff22b14c);
			mTvOnline.setText("点击继续("+cnt+"/"+msg.arg2+")");
		}else {
			int cnt = mIdx*10+list.size();
			mIdx = 0;
			mTvOnline.setTextColor(0xffff0000);
			mTvOnline.setText("查询完毕("+cnt+"/"+msg.arg2+")");
		}
		find_user_result(list);
	}
	
	void handleCluster(Message msg)
	{
		@SuppressWarnings("unchecked")
		ArrayList<PublicObject.Cluster> list = (ArrayList<PublicObject.Cluster>)msg.obj;
		// Cluster results replace the list in one step; unlike the user and online handlers, this
		// one does not change mIdx.
		mAdapter.addCluster(list);
		mAdapter.notifyDataSetChanged();

	}

	Button btnFind;
	
	private View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.btnBack:btnBack();break;
			case R.id.btnUserID:btnUser("UserID");break;
			case R.id.btnUserName:btnUser("NickName");break;
			case R.id.btnClusterID:btnCluster("ID");break;
			case R.id.btnClusterName:btnCluster("Name");break;
			case R.id.btnOnline:btnOnline();break;
			}
		}
	};
	
	/**
	 * Runs before every new query: empties the three status labels and the result list, then hides
	 * the soft keyboard.
	 */
	void clearUI(){
		mTvOnline.setText("");
		mTvUserID.setText("");
		mTvUserName.setText("");
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		//隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edFind.getWindowToken(), 0);
	}
	
	/**
	 * In mode 0, mIdx is kept across clicks, so repeated taps move forward through the pages until
	 * handleOnline resets it.
	 */
	void btnOnline(){
		if(mMode != 0){
			mMode =0;
			mIdx = 0;
		}
		
		clearUI();
		
		final ProgressDialog loadDialog = DialogHelper.showLoadDialog(mInstance, getString(R.string.title), getString(R.string.waiting));
		TimerTask reTimerTask = new TimerTask(){
			@Override
			public void run() {
				// Runs on the timer thread after the 500 ms delay, with the current page index.
				Platform.mInstance.query_online(mIdx);
				loadDialog.dismiss();
			}
		};
		mTimer.schedule(reTimerTask, 500);
	}
	
    void btnUser(final String sMode){
    	if(edFind.getText() == null)
    		return;
    	
    	final String sValue = edFind.getText().toString();
    	if(sValue.isEmpty()){
    		return;
    	}
    	
     	// Switching mode resets mIdx, so paging never carries over from one kind of search to
     	// another. A user id that strToInt turns into -1 is rejected before the UI is cleared or
     	// any query runs.
     	if(sMode.equalsIgnoreCase("UserID")){
    		if(mMode != 1){
    			mMode =1;
    			mIdx = 0;
    		}
    		int dwValue = UtilityTools.strToInt(sValue);
     		if(-1 == dwValue){
     			return;
     		}
    	}else if (sMode.equalsIgnoreCase("NickName")) {
    		if(mMode != 2){
    			mMode =2;
    			mIdx = 0;
    		}
		}else if (sMode.equalsIgnoreCase("Email")) {
    		if(mMode != 3){
    			mMode =3;
    			mIdx = 0;
    		}
		}else if (sMode.equalsIgnoreCase("Category")) {
    		if(mMode != 4){
    			mMode =4;
    			mIdx = 0;
    		}
		}
     	else{
    		return;
    	}
    	
    	clearUI();

		final ProgressDialog loadDialog = DialogHelper.showLoadDialog(mInstance, getString(R.string.title), getString(R.string.waiting));
		TimerTask reTimerTask = new TimerTask(){
			@Override
			public void run() {
		    	// Single pass. mOldValue only changes when the text differs ignoring case. Only
		    	// result 0 posts retFindUser, so a failed query just closes the dialog.
		    	do {
		    		if(mOldValue != null && mOldValue.equalsIgnoreCase(sValue)){
		    			//同样的查询条件，返回数据不变化
		    		}else {
		    			mOldValue = sValue;
		    			// A new search term starts from its first page.
		    			mIdx = 0;
		    		}
		    		
		    		if(mOldValue.length() > 0){
		    			ArrayList<PublicObject.SimplUser> dwUserIds = new ArrayList<PublicObject.SimplUser>();
		    			long result = Platform.mInstance.ask_find(mIdx, sMode, mOldValue,dwUserIds);
		    			if(0L == result){
			    			Message msg = Message.obtain();
			    			msg.what = Platform.retFindUser;
			    			msg.obj = dwUserIds;
			    			mMainHandle.sendMessage(msg);
		    			}
		    		}
				} while (false);
		    	loadDialog.dismiss();
			}
		};
		mTimer.schedule(reTimerTask, 500);
    }
    
    /**
     * Follows the same flow as btnUser, for cluster id or name. Here mIdx is reset only by a
     * change of mode, not by a new search term.
     */
    void btnCluster(final String sMode){
    	if(edFind.getText() == null)
    		return;
    	
     	final String sValue = edFind.getText().toString();
    	if(sValue.isEmpty()){
    		return;
    	}
    	
    	if(sMode.equalsIgnoreCase("ID")){
    		if(mMode != 5){
    			mMode =5;
    			mIdx = 0;
    		}

    		int dwValue = UtilityTools.strToInt(sValue);
     		if(-1 == dwValue){
     			return;
     		}
    	}else if (sMode.equalsIgnoreCase("Name")) {
    		if(mMode != 6){
    			mMode =6;
    			mIdx = 0;
    		}
		}
    	else{
    		return;
    	}
    	
    	clearUI();

		final ProgressDialog loadDialog = DialogHelper.showLoadDialog(mInstance, getString(R.string.title), getString(R.string.waiting));
		TimerTask reTimerTask = new TimerTask(){
			@Override
			public void run() {
		    	do {
		    		if(mOldValue != null && mOldValue.equalsIgnoreCase(sValue)){
		    			//同样的查询条件，返回数据不变化
		    		}else {
		    			mOldValue = sValue;
		    		}

		    		if(mOldValue.length() > 0){
		    			ArrayList<PublicObject.Cluster> listCluster = new ArrayList<PublicObject.Cluster>();
		    			// find_cluster fills listCluster in place; on status 0 the list goes to
		    			// handleCluster, otherwise the dialog just closes.
		    			long result = Platform.mInstance.find_cluster(mIdx,sMode,mOldValue,listCluster);
		    			if(0L == result)
		    			{
			    			Message msg = Message.obtain();
			    			msg.what = Platform.retFindCluster;
			    			msg.obj = listCluster;
			    			mMainHandle.sendMessage(msg);
		    			}
		    		}
				} while (false);
		    	loadDialog.dismiss();
			}
		};
		mTimer.schedule(reTimerTask, 500);
    	
	}

	void btnBack(){
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_more);
		mInstance = this;
		
		((ImageView)findViewById(R.id.btnBack)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnUserID)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnUserName)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnClusterID)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnClusterName)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnOnline)).setOnClickListener(clickListener);
		
		edFind = (EditText)findViewById(R.id.edFind);
		mTvOnline = (TextView)findViewById(R.id.tvOnline);
		mTvUserID = (TextView)findViewById(R.id.tvUserID);
		mTvUserName = (TextView)findViewById(R.id.tvUserName);
	
		mListView = (ListView)findViewById(R.id.lvResult);
		mAdapter = new FindMoreAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Modes 1 to 4 list users and modes 5 and 6 list clusters; online results (mode 0)
               // match neither branch. A position past the end of the current list returns without
               // action.
               if(mMode == 1 ||mMode == 2||mMode == 3||mMode == 4)
               {
	     			if(position >= mAdapter.mListContact.size())
					{
	     				return;
					}	
	               PublicObject.SimplUser simpleUser = mAdapter.mListContact.get(position);
	    		   PublicObject.PeerItem peer = PeerManager.getPeer(simpleUser.dwUserID);
	    		   // A friend request goes out only when PeerManager does not know the user or the
	    		   // user is not yet a friend.
	    		   if (peer == null || !peer.mIsFriend)
					   PeerManager.askFriend(mInstance, simpleUser.dwUserID);
               }
               else if (mMode == 5 ||mMode == 6)
               {
            	   if(position >= mAdapter.mListCluster.size())
					{
	     				return;
					}	
            	   PublicObject.Cluster cluster =mAdapter.mListCluster.get(position);
            	   // Joining is requested only when ClusterManager has no entry for that cluster
            	   // id.
            	   if (ClusterManager.getCluster(cluster.dwClusterID) == null)
            		   ClusterManager.joinCluster(mInstance,cluster.dwClusterID);
                }
            }  
        });  

	}
	
	/**
	 * Hands a page to the adapter, which swaps in this list and switches to user rows.
	 */
	public void find_user_result(ArrayList<PublicObject.SimplUser> list)
	{
		mAdapter.addUser(list);
		mAdapter.notifyDataSetChanged();
	}	
	
	public void showToast(CharSequence s){
		Toast toast = Toast.makeText(mInstance,s, Toast.LENGTH_SHORT);
		toast.show();
	}

	 
	protected void onDestroy() {
		// Cancelling the timer discards any query still waiting out its 500 ms delay and ends the
		// timer thread; a task already running is left to finish.
		mTimer.cancel();
		super.onDestroy();
	}
}
