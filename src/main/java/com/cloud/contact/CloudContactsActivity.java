/*
 * Shows the cloud contact list screen and runs its add, dial, SMS, upload and download actions.
 * Slow work runs on timer or worker threads: loading the list, building and uploading the backup,
 * downloading, and restoring. Those threads report back only by posting Messages through
 * sendToMain to mMainHandle. The handler then shows or closes dialogs, shows toasts and refreshes
 * the adapter on the main thread. Each message's what picks a handler method and arg1 picks the
 * case inside it, and onDestroy nulls the handler so that late worker posts are dropped.
 */
package com.cloud.contact;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.CaldeDor.R;
import com.common.DialogHelper;
import com.rensabex.Platform;
import com.main.CaldeDor;

import java.util.Timer;
import java.util.TimerTask;

public class CloudContactsActivity extends Activity {
	/**
	 * Set in onCreate to the latest created instance and never cleared in this class.
	 */
	public static CloudContactsActivity mInstance = null;
	
	public ProgressDialog loadDialog;
	public ProgressDialog backupDialog;
	public ProgressDialog restoreDialog;
	ListView mListView;
	CloudContactsAdapter mAdapter;
	
	/* 事件控制  */
	public boolean mUpload = false;
	public boolean mDownload = false;
	
	/**
	 * Values 0, 1, 5, 21 and 27 are used as what codes. The others are arg1 codes, so the same
	 * number means different things depending on the what: arg1 1 is LOADING_HIDE, VALUE_RESTORE
	 * or VALUE_DATA.
	 */
	private final static int NETWORK_FINISH   = 5; //网络结果
	private final static int FINISH_SUCCESS   = 0; //成功消息
	private final static int FINISH_FAILED    = 1; //失败消息
	private final static int LOADING_SHOW     = 0; //开始加载
	private final static int LOADING_HIDE     = 1; //结束加载
	private final static int VALUE_BACKUP     = 0; //备份
	private final static int VALUE_RESTORE    = 1; //恢复
	private final static int VALUE_NULL       = 2; //没有数据
	private final static int VALUE_START      = 3; //开始备份恢复
	private final static int VALUE_STOP       = 4; //结束备份恢复
	private final static int VALUE_DATA       = 1; //更新数据
	private final static int NETWORK_PROGRESS = 21; //进度对话框
	private final static int NETWORK_CONTROL  = 27; //加载对话框

	
	public Handler mMainHandle = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Dispatches on what only. Any what not listed falls through to the base handler.
			switch(msg.what)
			{
			case FINISH_SUCCESS:
				handleSuccess(msg);	
				break;
			case FINISH_FAILED:
				handleFailed(msg);
				break;
			case NETWORK_CONTROL:
				handleLoading(msg);
				break;
			case NETWORK_FINISH:
				handleFinish(msg);
				break;
			case NETWORK_PROGRESS:
				handleProgress(msg);
				break;
			}
			super.handleMessage(msg);
		}
    };
	
    /**
     * Posts to mMainHandle from a worker thread. Once onDestroy has cleared the handler, nothing is
     * posted.
     */
    public void sendToMain(Message msg)
    {
    	Handler handle = mMainHandle;
    	if (handle != null)
    		handle.sendMessage(msg);
    }
	
    void handleLoading(Message msg)
    {
    	// LOADING_HIDE is posted by the load timer after the adapter's list is filled. The adapter
    	// is attached only then, because getCount reads that list.
    	if (msg.arg1 == LOADING_SHOW)
    	{
    		loadDialog = DialogHelper.showLoadDialog(this,"正在加载联系人...","加载进度提示");
    	}else{
            mListView.setAdapter(mAdapter);
            loadDialog.dismiss();
    	}
    }
    
    void handleSuccess(Message msg)
    {
    	String tips = "备份成功";
    	// An arg1 left at 0 counts as a backup. The upload worker posts success without setting
    	// arg1, so an obtained Message's default 0 makes it toast the backup text.
    	if (msg.arg1 != VALUE_BACKUP)
    	{
    		tips = "恢复成功";
    	}
    	CaldeDor.mInstance.showToast(tips);
    }
    
    void handleFailed(Message msg)
    {
    	// Any arg1 other than these three shows no toast.
    	if (msg.arg1 == VALUE_BACKUP)
    	{
    		CaldeDor.mInstance.showToast("备份失败");
    	}else if (msg.arg1 == VALUE_RESTORE)
    	{
    		CaldeDor.mInstance.showToast("恢复失败");
    	}else if (msg.arg1 == VALUE_NULL)
    	{
    		CaldeDor.mInstance.showToast("联系人不能为空");
    	}
    }
	
    void handleProgress(Message msg)
    {
    	// Under this what, arg1 0 opens a horizontal bar whose maximum is arg2, and VALUE_DATA
    	// moves it. For example, max 120 and an update with arg2 30 shows 30 of 120 along with
    	// msg.obj as the current item. VALUE_DATA and VALUE_NULL assume the VALUE_BACKUP case
    	// already created restoreDialog.
    	if (msg.arg1 == VALUE_BACKUP)
    	{
    		restoreDialog = new ProgressDialog(this);
    		restoreDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		restoreDialog.setTitle("正在恢复联系人...");
    		restoreDialog.setMessage("恢复进度提示");
    		restoreDialog.setIcon(R.drawable.logo);
    		restoreDialog.setProgress(0);
    		restoreDialog.setMax(msg.arg2);
    		restoreDialog.setIndeterminate(false);//设置进度条是否为不明确    
    		restoreDialog.setCancelable(true);//设置进度条是否可以按退回键取消    
    		restoreDialog.show();
    	}else if (msg.arg1 == VALUE_DATA)
    	{
    		restoreDialog.setProgress(msg.arg2);
    		restoreDialog.setMessage("正在恢复 ："+msg.obj);
    	}else if (msg.arg1 == VALUE_NULL)
    	{
    		restoreDialog.hide();
    	    restoreDialog.dismiss();
    	}
    	else if (msg.arg1 == VALUE_START)
    	{
    		// Opened by VALUE_START from the upload worker and closed by VALUE_STOP. No progress
    		// values are ever sent to it.
    		backupDialog = new ProgressDialog(this);
    		backupDialog.setTitle("正在备份联系人...");
    		backupDialog.setMessage("备份进度提示");
    		backupDialog.setIcon(R.drawable.logo);
    		backupDialog.setIndeterminate(false);
    		backupDialog.setCancelable(true);
    		backupDialog.show();
    	}
    	else if (msg.arg1 == VALUE_STOP)
    	{
    		backupDialog.dismiss();
    	}
    }
    
    void handleFinish(Message msg)
    {
    	// msg.obj must be a String holding the contact data to restore. The restore runs off the
    	// main thread and then posts NETWORK_FINISH with VALUE_RESTORE, which reloads the list
    	// below.
    	if (msg.arg1 == VALUE_BACKUP)
    	{
		    final String sContacts = (String)msg.obj;
	    	new Thread(){
	    		public void run(){
	    			new CloudContacts(CaldeDor.mInstance).restoreContacts(sContacts);
	    			if ( mMainHandle != null ) {
	    	  			 Message message = Message.obtain();
	    				 message.arg1 = VALUE_RESTORE;
	    				 message.what = NETWORK_FINISH;
	    				 sendToMain(message);
	    	  		}
	    		}
	    	}.start();
    	}
    	else if (msg.arg1 == VALUE_RESTORE)
    	{
    		// Re-reads the whole list from CloudContacts and does not merge it with the list in
    		// memory.
    		mAdapter.updateContacts();
            mAdapter.notifyDataSetChanged();
    	}
    }
    
	public static void showContacts()
	{
		Bundle bundle = new Bundle();
		// Started from the CaldeDor instance rather than from this activity, so it can be called
		// from elsewhere. The bundle put under "key" is empty.
		Intent intent = new Intent(CaldeDor.mInstance,CloudContactsActivity.class);
		intent.putExtra("key", bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CaldeDor.mInstance.startActivity(intent);
	}
	
	void btnAdd()
	{
		final Dialog dialog = new Dialog (this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.cloud_contact_add);
		Window window = dialog.getWindow();
        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is sized from the screen. On an 800-high, 480-wide display it is 480 high and
        // 384 wide.
        lp.height  = (int)(display.getHeight() * 0.6);
        lp.width   = (int)(display.getWidth() * 0.8);
        window.setAttributes(lp);
        final EditText edName  = (EditText)dialog.findViewById(R.id.edIP);
        final EditText edNumber = (EditText)dialog.findViewById(R.id.edPort);
        Button btnOK  = (Button)dialog.findViewById(R.id.btnOk);

        btnOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String name = edName.getText().toString();
				String number = edNumber.getText().toString();
				// The contact is saved and added to the list only when both fields are non-empty.
				// Otherwise the dialog stays open and nothing happens.
				if ((name.length() > 0) && (number.length() > 0))
				{
					// The contact is written to the store and appended to the list in memory, so
					// the list shows it without a reload.
					new CloudContacts(CaldeDor.mInstance).addContacts(name, number);
					mAdapter.addContacts(name, number);
					mAdapter.notifyDataSetChanged();
			        dialog.dismiss();
				}
			}
        });
        Button btnCancel  = (Button)dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
			    dialog.dismiss();
			}
        });
		dialog.show();
	}
	
	void btnBack()
	{
		finish();
	}
	
	void btnDial()
	{
		// When no row is checked, this is a new blank node, so its unset number is passed on.
		CloudContacts.ContactNode node = mAdapter.getSelectContact();
		Intent intent = new Intent(this,CloudContactsDialCall.class);
		Bundle bundle = new Bundle();
		intent.putExtra("dial", bundle);
		bundle.putString("number", node.mNumber);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	void btnSms()
	{
		CloudContacts.ContactNode node = mAdapter.getSelectContact();
		// A null number means getSelectContact found no checked row and returned its blank node.
		if (node.mNumber != null)
		{
			String smsInfo = "你好。。。";
	        String Phone = node.mNumber;
	        String smsUri = "smsto:"+Phone; 
	        Intent sms = new Intent(Intent.ACTION_SENDTO,Uri.parse(smsUri));   
	        sms.putExtra("sms_body", smsInfo);      
	        startActivity(sms);
		}else{
			CaldeDor.mInstance.showToast("请选择一个联系人");
		}
	}
	
	void btnUpload()
	{
		if (mUpload) return;
		mUpload = true;
	    new Thread(new Runnable() {
	    public void run() {
			CloudContacts contacts = new CloudContacts(CaldeDor.mInstance);
			   Message message = Message.obtain();
			   // Order matters: VALUE_START opens the backup dialog before the backup is built,
			   // and every exit path posts VALUE_STOP to close it.
			   message.arg1 = VALUE_START;
			   message.what = NETWORK_PROGRESS;
		       sendToMain(message);
			//1.备份联系人
	    	contacts.backupContactsEx();
	    	//2.上传联系人
	    	if (contacts.strData.length() <= 0)
	    	{
	    		// Nothing to upload. This reports "empty", closes the progress dialog and returns
	    		// early.
	    		message = Message.obtain();
			    message.arg1 = VALUE_NULL;
			    message.what = FINISH_FAILED;
			    sendToMain(message);
		        message = Message.obtain();
			    message.arg1 = VALUE_STOP;
			    message.what = NETWORK_PROGRESS;
		        sendToMain(message);
			    mUpload = false;
			    return;
	    	}
		    message = Message.obtain();
		    // An upload_contacts result of 0 counts as success. Any other value is reported as a
		    // backup failure, because arg1 stays 0.
		    message.what = (0 == Platform.mInstance.upload_contacts(contacts.strData)) ?
		    		FINISH_SUCCESS : FINISH_FAILED;
		    sendToMain(message);
		    // Drops the backup text once it has been uploaded.
		    contacts.strData = null;
		    
	        message = Message.obtain();
		    message.arg1 = VALUE_STOP;
		    message.what = NETWORK_PROGRESS;
	        sendToMain(message);
		    mUpload = false;
		}
	    }).start();
	}
	
	void btnDownload()
	{
		if (mDownload) return;
		mDownload = true;
	    new Thread(new Runnable() {
	    public void run() {
			Message message = Message.obtain();
			//1.下载联系人
	    	message.arg1 = VALUE_RESTORE;
	    	// A download_contacts result of 0 counts as success. arg1 VALUE_RESTORE makes both
	    	// toasts use the restore wording. The list is not reloaded here.
	    	message.what = (0 == Platform.mInstance.download_contacts()) ?
	    		FINISH_SUCCESS : FINISH_FAILED;
	    	sendToMain(message);
		    mDownload = false;
		}
	    }).start();
	}
		
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// All six controls share this one listener, keyed on view id.
			switch (v.getId()) {
			    case R.id.btnAdd:
			    	btnAdd();
		    	break;
			    case R.id.btnBack:
			    	btnBack();
			    	break;
	            case R.id.btnDial:
	            	btnDial();
			        break;
			    case R.id.btnSms:
			    	btnSms();
		    	    break;
			    case R.id.btnUpload:
			    	btnUpload();
		    	    break;
			    case R.id.btnDownload:
			    	btnDownload();
			    	break;
			}
		}	
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any message is posted, so other classes can reach this screen from then on.
		mInstance = this;
		setContentView(R.layout.cloud_contact_main);
		((Button)findViewById(R.id.btnAdd)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnDial)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnSms)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnUpload)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnDownload)).setOnClickListener(clickListener);
		((ImageView)findViewById(R.id.btnBack)).setOnClickListener(clickListener);
		mListView = (ListView)findViewById(R.id.lvResult);
		// The adapter exists here but its list stays empty until the timer task runs, which is why
		// attaching it is deferred to handleLoading.
		mAdapter = new CloudContactsAdapter(this);
		
	    Message message = Message.obtain();
	    message.what = NETWORK_CONTROL;
	    message.arg1 = LOADING_SHOW;
	    // Posted directly, because the handler cannot have been cleared yet inside onCreate.
	    mMainHandle.sendMessage(message);
        TimerTask processTask = new TimerTask() {
			public void run() {
				// One-shot task: cancelling inside the run ends the timer's thread after this
				// single run. The list is loaded on the timer thread, and only the hide message
				// goes back to the main thread.
				mTimer.cancel();
				mAdapter.updateContacts();
				Message message = Message.obtain();
			    message.what = NETWORK_CONTROL;
			    message.arg1 = LOADING_HIDE;
			    sendToMain(message);
			}	
        };
		// The 500 ms delay lets the load dialog appear before loading starts.
		mTimer.schedule(processTask,500);
		
		int nTitle = R.drawable.main_title0;
		// Skin indices 1 to 3 pick their own title, and any other value keeps main_title0.
		if (CaldeDor.mSkinIdx == 1)
			nTitle = R.drawable.main_title1;
		else if (CaldeDor.mSkinIdx == 2)
			nTitle = R.drawable.main_title2;
		else if (CaldeDor.mSkinIdx == 3)
			nTitle = R.drawable.main_title3;
		LinearLayout layout = (LinearLayout)findViewById(R.id.relativeLayoutTitle);
		if (layout != null)
			layout.setBackgroundResource(nTitle);
	}
	
	/**
	 * Created with the instance, before onCreate runs, so onCreate can schedule on it. Once
	 * cancelled it cannot be reused.
	 */
	private Timer mTimer = new Timer("ContactTimer");
	
	@Override
	protected void onDestroy() {
			// Stops a load that has not run yet. Clearing the handler lets the worker threads skip
			// what they would post (see sendToMain).
			mTimer.cancel();
			// Worker threads still running can only reach the main thread through this field, so
			// nulling it drops their later messages.
			mMainHandle = null;
            super.onDestroy();
	}
}
