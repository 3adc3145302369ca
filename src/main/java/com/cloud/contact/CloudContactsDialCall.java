/*
 * Runs a phone dial pad for a contact's number. onCreate fills the number box from the starting
 * Intent and sends every key, the delete key and the call key to one shared listener. The listener
 * edits the box in place, and btnCall reads the box when the call key is pressed.
 */
package com.cloud.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.CaldeDor.R;

/**
 * Dial pad. Opens with the number from the "dial" bundle (null when no contact was ticked); the
 * keys append to it, delete removes the last character, and call hands it to the phone.
 */
public class CloudContactsDialCall extends Activity {
	/**
	 * Kept in step with mKeys: the key at index i types character i, so R.id.dialx at index 10
	 * types '*' and R.id.dialj at index 11 types '#'.
	 */
	private static final int[] mKeyIds = { R.id.dialNum0, R.id.dialNum1, R.id.dialNum2,
		R.id.dialNum3, R.id.dialNum4, R.id.dialNum5, R.id.dialNum6, R.id.dialNum7,
		R.id.dialNum8, R.id.dialNum9, R.id.dialx, R.id.dialj };
	private static final String mKeys = "0123456789*#";
	private EditText mNumber;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.delete) {
				int len = mNumber.length();
				// Without this guard, delete on an empty box would ask for the range -1..0.
				if (len > 0)
					mNumber.getText().delete(len - 1, len);
			} else if (id == R.id.callp) {
				btnCall();
			} else {
				// The clicked view id is matched against the key table, and the loop appends the
				// character at the same index.
				for (int i = 0; i < mKeyIds.length; i++) {
					if (id == mKeyIds[i])
						mNumber.append(mKeys.substring(i, i + 1));
				}
			}
		}
	};

	void btnCall() {
		String number = mNumber.getText().toString();
		// An empty box places no call.
		if (number.length() == 0)
			return;
		startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial_call);

		mNumber = (EditText)findViewById(R.id.phonenumber);
		// This line reads the "dial" bundle without checking it, so the starting Intent must carry
		// that bundle.
		mNumber.setText(getIntent().getBundleExtra("dial").getString("number"));

		for (int i = 0; i < mKeyIds.length; i++)
			findViewById(mKeyIds[i]).setOnClickListener(clickListener);
		findViewById(R.id.delete).setOnClickListener(clickListener);
		findViewById(R.id.callp).setOnClickListener(clickListener);
	}
}
