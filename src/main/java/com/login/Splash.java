/*
 * Shows the login screen, loads the saved account and server settings, resolves the server host
 * name and then logs in, either from the Login button or automatically once the address arrives.
 * Login connects and sends the login request on a worker thread, and each reply, including the
 * resolved address, comes back as a message to mMainHandle, which Platform.mHandler points at.
 * Success saves the account and opens CaldeDor, while failure or a failed connection shows a
 * toast. The mIsConnect flag, set in Login and cleared by the handler, keeps a second attempt from
 * starting while one is pending.
 */
package com.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.CaldeDor.R;
import com.common.DialogHelper;
import com.rensabex.CacheManager;
import com.rensabex.MsgID;
import com.rensabex.Platform;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;
import com.other.ConfigDialog;

public class Splash extends Activity {
	private final int logonID = 0;					//帐号	
	private final int logonName = 1;				//昵称	
	private final int logonEmail = 2;				//邮箱	
	private final int logonMobile = 3;				//手机
	private final int logonChatRoom = 4;			//聊天室	
	private final int logonAnonymous = 5;			//游客
	private final int logonCustomID = 6;			//自定义帐号
	
	private TextView	mBtnRegister;
	private EditText	mUserID;
	private EditText	mPassword;
	/**
	 * True when the screen was opened with a "key" bundle extra; while true, a resolved address
	 * does not start auto-login, and the value survives recreation through onSaveInstanceState.
	 */
	private boolean mIsSwitch = false;
	
    private static class MyURLSpan extends ClickableSpan {
        MyURLSpan(String url)  { }
        @Override
        public void onClick(View widget) { widget.getContext().startActivity(new Intent(widget.getContext(), Register.class)); }
    }
    
    /**
     * Runs on the main thread for a retSuccess reply; arg1 equal to ACMD_REGISTER marks a
     * registration reply, so the new account number is shown first. The saved password is the
     * field's plain text, not the hashed value sent in DZ mode.
     */
    void handleSuccess(Message msg) {
		if(msg.arg1 == MsgID.ACMD_REGISTER) {
			DialogHelper.showToast(Splash.this, "注册成功您的账号是：" + Platform.mInstance.self_id());
		}
		Platform.mInstance.login_post(Splash.this);
		CacheManager.saveAccount(Splash.this, Platform.mInstance.self_id(), mPassword.getText().toString());
		Intent intent = new Intent(Splash.this, CaldeDor.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
    }
	
	/**
	 * True from the moment Login starts its worker until the handler receives a reply that ends
	 * the attempt.
	 */
	private boolean mIsConnect = false;
	private Handler mMainHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Platform.retSuccess:
				handleSuccess(msg);
				break;
			case Platform.retFail:
				Platform.mInstance.disconnect_server();
				DialogHelper.showToast(Splash.this, "登录失败(错误码:" + msg.arg1 + ")");
				break;
			case Platform.retException:
				DialogHelper.showToast(Splash.this, "与服务器连接失败，请确认网络是否有防火墙开启或请您稍后重试登录");
				break;
			case Platform.retDns2IP:
				// resolved server address; the connection state and wait dialog are left untouched
		    	Bundle data = msg.getData();
		    	Platform.mIP = data.getString("value");
		    	if(Platform.mIsAutoLogin && (mIsSwitch == false)) {
		    		DialogHelper.showToast(Splash.this, "正在进行自动登录，请稍候 ... ...");
		    		Login();
		    	}
		    	return;
			default:
				break;
			}
			
			// Reached for success, failure, connect failure and unknown codes, so each of these
			// ends the attempt and lets a new Login start.
			mIsConnect = false;
			DialogHelper.mWaitDlg.dismiss();
		}
	};
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("switch", mIsSwitch);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mIsSwitch = false;
        Intent intent = getIntent();  
        if(intent != null) {  
        	Bundle bundle = intent.getBundleExtra("key");  
        	if(bundle != null) {  
        		bundle.getString("mode");
        		mIsSwitch = true;
        		intent.removeExtra("key");
        	}  
        }
        // A screen recreated after a configuration change keeps the flag it had.
        if (savedInstanceState != null)
        	mIsSwitch = savedInstanceState.getBoolean("switch");
        
        // Stored values override the defaults; with nothing stored, auto-login is on, DZ mode is
        // off and the port is 10001. The host name goes to dnsToIp with mMainHandle, and the
        // address comes back as a retDns2IP message.
        SharedPreferences prefs = getSharedPreferences("QiyiccPrefsFile", 0);
        String id, pwd;
        id = "100";
        pwd = "aaa";
        if(prefs != null) {
			id = prefs.getString("UserID", id);
			pwd = prefs.getString("Password", pwd);
			Platform.mIsDzMode = prefs.getBoolean("DZ", false);
			Platform.mIsAutoLogin = prefs.getBoolean("AutoLogin", true);
			Platform.mPort = UtilityTools.strToInt(prefs.getString("Port", "10001"));
			String hostname = prefs.getString("IP", "192.168.0.1");
			UtilityTools.dnsToIp(hostname, mMainHandle);
		}
        
        mBtnRegister = (TextView)findViewById(R.id.btnRegister);
        mBtnRegister.setMovementMethod(LinkMovementMethod.getInstance());
 
        CharSequence chars = mBtnRegister.getText();
        // Each URLSpan is replaced by a MyURLSpan over the same range, so a tap opens Register
        // instead of the URL.
        if (chars != null && chars instanceof Spannable) {
            int end = chars.length();
            Spannable sp = (Spannable) mBtnRegister.getText();
            URLSpan[] us = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(chars);
            // Every span copied from the text is dropped here, so only the MyURLSpan ranges added
            // below stay clickable.
            style.clearSpans();
            int len = us.length;
            for (int i = 0; i < len; i++) {
                URLSpan span = us[i];
                MyURLSpan myURLSpan = new MyURLSpan(span.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(span),
                        sp.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
 
            mBtnRegister.setText(style);
        }
        
        mUserID = (EditText)findViewById(R.id.EdUserID);
        mUserID.setText(id);
        
        mPassword = (EditText)findViewById(R.id.EdUserPwd);
        mPassword.setText(pwd);
        
        TextView btnSetup = (TextView)findViewById(R.id.btnSetup);  
        btnSetup.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        btnSetup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Splash.this, ConfigDialog.class);
				startActivity(intent);
			}
        });
        
        Button btnLogin = (Button)findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Login();			
			}
        	
        });

        // Login and the handler both use these, so they are set before any button can be tapped.
        Platform.mInstance = new Platform();
        Platform.mHandler = mMainHandle;
		
		Log.d("FcmSplash", "init... ...");
	}
	
	private void Login()
	{
		// Returns at once while an attempt is pending or the platform already holds a connection,
		// so repeated taps, or auto-login racing a tap, send only one request.
		if(mIsConnect || Platform.mInstance.isconnect_server())
			return;
		
		if(UtilityTools.isNetworkActive(this) == false) {   
			DialogHelper.configNetwork(this);
			return;
		}
       	String userPwd = mPassword.getText().toString();
		
		// Mode 3 is sent outside DZ mode; in DZ mode the mode becomes 0 and the password is
		// replaced by the cryptoPassword hash before sending.
		int cryptoMode = 3;
		if(Platform.mIsDzMode) {
			if("md5" == "md5")
				cryptoMode = 0;
			else if("md5" == "sha1")
				cryptoMode = 2;
			userPwd = UtilityTools.cryptoPassword(userPwd, "md5", 2, 32);
		}
		
		try {
			// A NumberFormatException from strToInt ends the attempt with a toast before
			// mIsConnect is set, so no flag is left stuck.
			Platform.mInstance.mSelf.mUserID = UtilityTools.strToInt(mUserID.getText().toString());
		} catch (NumberFormatException e1) {
			DialogHelper.showToast(Splash.this, "请输入正确的号码");
			return;
		}
		
		final String UserPwd = userPwd;
		final int mCryptoMode = cryptoMode;
		// DZ mode logs in by name, otherwise by account number, taken from the constants above.
		final int mLogonMode = Platform.mIsDzMode ? logonName : logonID;
		// Set on the main thread before the worker starts, so the guard at the top holds even
		// before any reply arrives.
		mIsConnect = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
		    	
				// A failed connect sends retException, and the handler then clears mIsConnect and
				// closes the wait dialog; otherwise the ask_login reply reaches whichever handler
				// Platform.mHandler holds.
				if(Platform.mInstance.connect_server(1200) == false) {
					Message msg = Message.obtain();
		    		msg.what = Platform.retException;
					mMainHandle.sendMessage(msg);
					return;
				}
				
				Platform.mInstance.ask_login(mUserID.getText().toString(), 
						UserPwd, 
						mLogonMode, 
						mCryptoMode);
				
			}
			
		}).start();
    	
		// Shown while the worker runs; the handler dismisses it on every reply except the resolved
		// address.
		DialogHelper.showWaitDlg(this);
	}
}
