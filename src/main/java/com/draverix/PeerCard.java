package com.draverix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.XmlFactory;

import java.util.ArrayList;

/**
 * Shows a peer's card, taken from the card XML passed in the "data" extra.
 */
public class PeerCard extends Activity 
{
	private Bundle mKey;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.peer_card);
		
		//get Bundle
		Intent intent = this.getIntent();
		// Reads the card XML and user id from the "key" extra, then removes the extra.
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle bl = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		String card = bl.getString("data");
		int userID = bl.getInt("id", 0);
		intent.removeExtra("key");

		PublicObject.PeerItem item = PeerManager.getPeer(userID);
		// For an unknown peer, a placeholder is built with the id as both nick name and memo name,
		// so the header still has text.
		if(null == item)
		{
			item = new PublicObject.PeerItem();
			item.mUserID = userID;
			item.mNickName = String.valueOf(userID);
			item.mMemoName = item.mNickName;
		}
		
		((TextView)findViewById(R.id.tvNickName)).setText(item.getUserName());
		((TextView)findViewById(R.id.tvSignature)).setText(item.getSignature());

		ArrayList<PublicObject.UserCard> list = new ArrayList<PublicObject.UserCard>();
		// The card fields are filled only when parsing returns 0 with at least one card. Otherwise
		// they keep the layout's defaults.
		if(XmlFactory.parse_user_card(card, list) == 0 && list.size() > 0)
		{
			PublicObject.UserCard tagCard = list.get(0);
			//显示用户信息
			((TextView)findViewById(R.id.tvNameValue)).setText(tagCard.mUserName);
			((TextView)findViewById(R.id.tvCompanyValue)).setText(tagCard.mCompany);
			((TextView)findViewById(R.id.tvDepartmentValue)).setText(tagCard.mDepartment);
			((TextView)findViewById(R.id.tvTitleValue)).setText(tagCard.mTitle);
			((TextView)findViewById(R.id.tvMobileValue)).setText(tagCard.mMobile);
			((TextView)findViewById(R.id.tvEmailValue)).setText(tagCard.mEmail);
			((TextView)findViewById(R.id.tvAddressValue)).setText(tagCard.mAddr);
		}

		((ImageView)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// A bitmap is set only when the peer has a face file with a non-null path. Otherwise the
		// layout's image stays.
		ImageView faceView = (ImageView)findViewById(R.id.btnFace);
		// One's own id with no entry in the peer manager shows one's own face.
		if(null == PeerManager.getPeer(userID))
		{
			if(userID == Platform.mInstance.self_id())
				faceView.setImageBitmap(Platform.mInstance.mSelf.getFaceBmp());
		}
		else if(item.isFaceFile() && item.getFaceFile() != null)
		{

			faceView.setImageBitmap(item.getFaceBmp());
		}
	}
}
