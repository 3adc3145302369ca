package com.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.CaldeDor.R;
import com.common.DialogHelper;
import com.rensabex.CacheManager;
import com.rensabex.Platform;
import com.main.CaldeDor;

public class Register extends Activity{
	private String mPassword;
	
	/**
	 * Receives replies only after the OK click sets it as Platform.mHandler. what 0 means
	 * registered and 1 means failed, with the error code in arg1; what 2 means the server could not
	 * be reached. Other codes are ignored.
	 */
	private Handler mMainHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
     			case Platform.retSuccess:
     				Platform.mInstance.login_post(Register.this);
        			// The password saved is the one sent to new_register, whatever the field
        			// holds when the reply arrives.
        			DialogHelper.showToast(Register.this, "注册成功您的账号是：" + Platform.mInstance.self_id());
        			CacheManager.saveAccount(Register.this, Platform.mInstance.self_id(), mPassword);
        			finish();
        			Intent intent = new Intent(Register.this, CaldeDor.class);
        			// CLEAR_TOP removes any activities stacked above an existing CaldeDor.
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(intent);
     				break;
     			case Platform.retFail:
     				Platform.mInstance.disconnect_server();
	    			DialogHelper.showToast(Register.this, "注册失败(错误码:" + msg.arg1 + ")");
	    			break;
     			case Platform.retException:
     				DialogHelper.showToast(Register.this, "与服务器连接失败，请确认网络是否有防火墙开启或请您稍后重试登录");
     				break;
    	    	default:
    	    		break;
			}
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        
        final EditText edNickName = (EditText)this.findViewById(R.id.EdNickName);
        final EditText edPassWord = (EditText)this.findViewById(R.id.EdUserPwd);
        final EditText edVerifyPwd = (EditText)this.findViewById(R.id.EdVerifyPwd);
        final EditText edMobile = (EditText)this.findViewById(R.id.EdMobile);
        final EditText edEmail = (EditText)this.findViewById(R.id.EdEmail);
        
        Button btn = (Button)this.findViewById(R.id.ok);
        btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String nickName = edNickName.getText().toString();
				String password = edPassWord.getText().toString();
				String verifyPassword = edVerifyPwd.getText().toString();
				String mobile = edMobile.getText().toString();
				String email = edEmail.getText().toString();
				// Only empty input is rejected, so blanks pass. Mobile and email may be left
				// empty.
				if(nickName.equalsIgnoreCase("")) {
					DialogHelper.showToast(Register.this, "用户名不能为空");
					return;
				}
				
				if(password.equalsIgnoreCase("")) {
					DialogHelper.showToast(Register.this, "密码不能为空");
					return;
				}
				
				// The match is case-sensitive.
				if(verifyPassword.equals(password) == false) {
					DialogHelper.showToast(Register.this, "密码设置不一致");
					return;
				}

				mPassword = password;
				// Connecting blocks, so it runs off the main thread, as the login's does. A failure
				// is reported as what 2 and sends nothing.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (Platform.mInstance.connect_server(800) == false) {
							Message msg = Message.obtain();
							msg.what = Platform.retException;
							mMainHandle.sendMessage(msg);
							return;
						}
						// Installed before new_register so the reply reaches this screen's handler.
						Platform.mHandler = mMainHandle;
						Platform.mInstance.new_register(nickName, mobile, password, email);
					}
				}).start();
			}
        	
        });
        
        Button btnCancel = (Button)this.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// Cancel returns to the login screen rather than just closing.
            	Intent intent = new Intent(Register.this, Splash.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
            	finish();
            }
        });
    }
}
