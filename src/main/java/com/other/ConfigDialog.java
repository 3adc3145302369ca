/*
 * Settings screen that edits the server address, the port, the DZ-mode and auto-login toggles, and
 * offers a few account actions. onCreate fills the fields from the static values in Platform. It
 * shows one of two layout sections depending on whether CaldeDor.mInstance exists, then wires the
 * buttons. OK writes the values back into Platform and into SharedPreferences, with the address
 * passed through dnsToIp together with mMainHandle. Cancel returns to Splash when there is no
 * server connection. Row clicks go through one shared listener that picks the action by view id.
 */
package com.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.CaldeDor.R;
import com.common.DialogHelper;
import com.rensabex.Platform;
import com.rensabex.UtilityTools;
import com.login.Splash;
import com.main.CaldeDor;
import com.draverix.AddUserCard;

public class ConfigDialog extends Activity {

	private TextView mIP;	
	private TextView mPort;	
	private Button mBtnOk;
	private Button mBtnCancel;
	private ToggleButton mCheckBoxDZ;
	private ToggleButton mCheckBoxLogin;
	
	/**
	 * One listener serves every row, and the clicked view's id selects the action; an id with no
	 * case falls to the default branch and nothing happens.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.btnIP:btnIP();break;
			case R.id.btnPort:btnPort();break;
			case R.id.btnFull:btnFull();break;
			case R.id.btnCard:btnCard();break;
			case R.id.btnExit:btnExit();break;
			default:break;
			}
		}
	};

	/**
	 * Receives the dnsToIp result started by the OK button: the address is read from the message
	 * bundle under "value" and becomes Platform.mIP.
	 */
	void handleDns2IP(Message msg)
	{
		Platform.mIP = msg.getData().getString("value");
	}
	
	private Handler mMainHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// DNS lookup result
			case Platform.retDns2IP:handleDns2IP(msg);break;
			}
		}
	};
	
	void btnIP()
	{
		// Opens an edit dialog bound to mIP, so the typed value lands in that field; nothing
		// reaches Platform or the preferences until OK is pressed.
		DialogHelper.showDialog(this, "修改IP", mIP);
	}

	void btnPort()
	{
		DialogHelper.showDialog(this, "修改端口", mPort);
	}
	
	/**
	 * While a server connection exists, requests member info for the current user's own id; with
	 * no connection the click is ignored.
	 */
	void btnFull()
	{
		if (true == Platform.mInstance.isconnect_server()){
			Platform.mInstance.info_member(Platform.mInstance.self_id());
		}
	}
	
	void btnCard()
	{
		// AddUserCard opens only while connected; FLAG_ACTIVITY_CLEAR_TOP closes any activities
		// above an existing AddUserCard in the task instead of stacking another one.
		if (true == Platform.mInstance.isconnect_server()){
			Intent i = new Intent(this, AddUserCard.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
		}
	}
	
	void btnExit()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.tip);
		dialog.setMessage(R.string.exit_ask);
		// Confirming finishes this screen and the main CaldeDor activity, then System.exit(0) ends
		// the process. CaldeDor.mInstance must be non-null at that point, or the finish() call
		// throws.
		dialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
                ConfigDialog.this.finish();	
                CaldeDor.mInstance.finish();
                System.exit(0);
            }
        });
        dialog.setNeutralButton("取消",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        dialog.show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_config);
		
		((LinearLayout)findViewById(R.id.btnDzMode)).setOnClickListener(clickListener);
		
		// When CaldeDor.mInstance exists, layoutBefore is hidden; otherwise layoutAfter is hidden,
		// so only one of the two sections shows.
		if (CaldeDor.mInstance != null){
			((LinearLayout)findViewById(R.id.layoutBefore)).setVisibility(View.GONE);
		}
		else{
			((LinearLayout)findViewById(R.id.layoutAfter)).setVisibility(View.GONE);
		}
		
		mIP = (TextView)findViewById(R.id.etIP);
		mPort = (TextView)findViewById(R.id.etPort);
		mIP.setText(Platform.mIP);
		mPort.setText(Integer.toString(Platform.mPort));
		
		mCheckBoxDZ = (ToggleButton)findViewById(R.id.tbDzMode);
		mCheckBoxDZ.setChecked(Platform.mIsDzMode);
		
		mCheckBoxLogin = (ToggleButton)findViewById(R.id.tbAutoLogin);
		mCheckBoxLogin.setChecked(Platform.mIsAutoLogin);
		
		mBtnOk = (Button)findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// dnsToIp receives mMainHandle, so its retDns2IP reply sets Platform.mIP through
				// handleDns2IP. The port is parsed from the field text with strToInt.
				UtilityTools.dnsToIp(mIP.getText().toString(), mMainHandle);
				Platform.mPort = UtilityTools.strToInt(mPort.getText().toString());
				Platform.mIsDzMode = mCheckBoxDZ.isChecked();
				Platform.mIsAutoLogin = mCheckBoxLogin.isChecked();

				// The four keys must match whatever reads them at startup.
				// Port is stored as the typed text, not the parsed number.
				SharedPreferences settings = getSharedPreferences("QiyiccPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("IP", mIP.getText().toString());
				editor.putString("Port", mPort.getText().toString());
				editor.putBoolean("DZ", Platform.mIsDzMode);
				editor.putBoolean("AutoLogin", Platform.mIsAutoLogin);
				editor.commit();
				finish();
			}
		});
		
		mBtnCancel = (Button)findViewById(R.id.btnCancel);
		mBtnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving without a server connection goes back to Splash; with a connection the
				// screen just closes.
				if (false == Platform.mInstance.isconnect_server()){
					Intent i = new Intent(ConfigDialog.this, Splash.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ConfigDialog.this.startActivity(i);
				}
				finish();
			}
		});
		
		((LinearLayout)findViewById(R.id.btnIP)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnPort)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnFull)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnCard)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnExit)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnAutoLogin)).setOnClickListener(clickListener);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
