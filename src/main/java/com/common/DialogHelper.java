/*
 * Gives every screen static helpers for toasts, wait dialogs, a text-edit prompt, a network
 * settings prompt and the status and signature menus. The status and signature dialogs share
 * changeStatus. changeStatus sends the change to Platform, updates the local self record, and then
 * refreshes the labels on the main screen. For that reason those dialogs work only while
 * CaldeDor.mInstance exists.
 */
package com.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.login.Splash;
import com.main.CaldeDor;

/**
 * Static dialogs and toasts shared by the screens.
 */
public class DialogHelper {

	/**
	 * The login wait dialog. Splash dismisses it when the login answer arrives.
	 */
	public static ProgressDialog mWaitDlg = null;

	/**
	 * Returns a dialog that is already showing; callers only dismiss it, often from a timer thread.
	 */
	public static ProgressDialog showLoadDialog(Context ctx, String title, String message) {
		// ProgressDialog.show creates the dialog and also shows it.
		return ProgressDialog.show(ctx, title, message);
	}

	public static void showToast(Context ctx, CharSequence text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	public static void showWaitDlg(Activity owner) {
		// Overwrites any earlier wait dialog kept in mWaitDlg without dismissing it.
		mWaitDlg = showLoadDialog(owner, owner.getString(R.string.title), owner.getString(R.string.waiting));
	}

	/**
	 * Edits the text of target. OK writes the input back into it; Cancel leaves it unchanged.
	 */
	public static void showDialog(Activity owner, String title, final TextView target) {
		final EditText edit = new EditText(owner);
		// The edit box starts with target's current text, so OK with no change keeps it as it was.
		edit.setText(target.getText());
		new AlertDialog.Builder(owner).setTitle(title).setView(edit)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					target.setText(edit.getText().toString());
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	public static void configNetwork(final Activity owner) {
		new AlertDialog.Builder(owner).setTitle(R.string.tip).setMessage("网络不可用，请设置网络")
			.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					owner.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}

	/**
	 * "changeStatus" picks a new status, or another account, and "changeSignature" edits the
	 * signature. value is not used. The native ChangeStatus takes the status code and the
	 * signature together, so each change sends both, and hides the user when the status is hide.
	 * Another account leaves the main screen for Splash with the "key" bundle, which shows the
	 * login form without auto-login; the main screen's onDestroy ends this session.
	 */
	public static void createDialog(final Activity owner, String action, String value) {
		// self is captured when the dialog opens; the click handlers read the signature and status
		// at click time.
		final PublicObject.PeerItem self = Platform.mInstance.mSelf;
		if (action.equals("changeStatus")) {
			// online to hide, then another account; offline and unknown are not offered
			final String[] items = new String[Platform.UserStatus.hide + 1];
			for (int i = 0; i < items.length - 1; i++)
				items[i] = Platform.getStatus(i + Platform.UserStatus.online);
			items[items.length - 1] = owner.getString(R.string.other_account);
			new AlertDialog.Builder(owner).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Any index below the last one is a status; the last index is the account
					// switch.
					if (which < items.length - 1) {
						changeStatus(which + Platform.UserStatus.online, self.mSignature);
						return;
					}
					Bundle key = new Bundle();
					key.putString("mode", "switch");
					owner.startActivity(new Intent(owner, Splash.class).putExtra("key", key));
					owner.finish();
				}
			}).show();
		} else if (action.equals("changeSignature")) {
			final EditText edit = new EditText(owner);
			edit.setText(self.mSignature);
			new AlertDialog.Builder(owner).setTitle("修改签名").setView(edit)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The status stays as it is; only the signature changes, but it is sent
						// together with the current status.
						changeStatus(self.mStatus, edit.getText().toString());
					}
				})
				.setNegativeButton("取消", null)
				.show();
		}
	}

	/**
	 * The native call runs first, then the local record and the labels are updated, so the labels
	 * show the values just sent.
	 */
	private static void changeStatus(int status, String signature) {
		PublicObject.PeerItem self = Platform.mInstance.mSelf;
		// The third argument is true only for the hide status.
		Platform.mInstance.change_status(status, signature, status == Platform.UserStatus.hide);
		self.mStatus = status;
		self.mSignature = signature;
		CaldeDor.mInstance.mTvStatus.setText(self.getUserName());
		CaldeDor.mInstance.mTvSignature.setText(self.getSignature());
	}
}
