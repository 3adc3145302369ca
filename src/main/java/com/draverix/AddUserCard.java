/*
 * Lets the user edit their own contact card and save it to the platform. onCreate binds the seven
 * text fields and the click listener, publishes the screen through mInstance, and asks the
 * platform for the stored card; a 0 result from that request decides whether a save adds a new
 * card or modifies the existing one. updateCard fills the fields from card XML. btnOk reads the
 * fields back into mCard, serialises the card with XmlFactory and sends it.
 */
package com.draverix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CaldeDor.R;
import com.common.DialogHelper;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.XmlFactory;

import java.util.ArrayList;

public class AddUserCard extends Activity
{
	/**
	 * Starts true and is cleared only in onCreate when get_user_card returns 0; btnOk uses it to
	 * choose between adding and modifying.
	 */
	private boolean mNewCard = true;
	/**
	 * Replaced by the parsed card in updateCard, and overwritten field by field in btnOk before
	 * each save.
	 */
	private PublicObject.UserCard mCard = new PublicObject.UserCard();
	private TextView etName;
	private TextView etCompany;
	private TextView etDepartment;
	private TextView etTitle;
	private TextView etMobile;
	private TextView etEmail;
	private TextView etAddr;
	
	/**
	 * Static reference set in onCreate to the most recently created screen; this class never
	 * clears it.
	 */
	public static AddUserCard mInstance;
	
	void btnOk()
	{
		// The owner id always comes from the platform, not from the loaded card.
		mCard.mUserID = Platform.mInstance.self_id();
		mCard.mUserName = etName.getText().toString();
		mCard.mCompany = etCompany.getText().toString();
		mCard.mDepartment = etDepartment.getText().toString();
		mCard.mTitle = etTitle.getText().toString();
		mCard.mMobile = etMobile.getText().toString();
		mCard.mEmail = etEmail.getText().toString();
		mCard.mAddr = etAddr.getText().toString();
		
		ArrayList<String> listCard = new ArrayList<String>();
		XmlFactory.add_user_card(mCard, listCard);
		// If serialisation yields no string, nothing is sent and no peer notice follows.
		if(listCard.size() <= 0)
			return;
		
		// The add call runs only for a new card. If it returns nonzero, evaluation falls to the
		// else-if, so the modify call is tried as well. A 0 result reports action 1 for an add or
		// 2 for a modify to PeerManager.peerCard.
		if(mNewCard == true && 0 == Platform.mInstance.add_user_card(listCard.get(0)))
		{
			PeerManager.peerCard(0, 1, null);
		}
		else if(0 == Platform.mInstance.mdf_user_card(listCard.get(0)))
		{
			PeerManager.peerCard(0, 2, null);
		}
	}
	
	/**
	 * Each field editor passes a title and its own text view to DialogHelper.showDialog, and btnOk
	 * later reads whatever text those views hold.
	 */
	void btnName()
	{
		DialogHelper.showDialog(this, "修改姓名", etName);
	}
	
	void btnCompany()
	{
		DialogHelper.showDialog(this, "修改公司", etCompany);
	}
	
	void btnDepartment()
	{
		DialogHelper.showDialog(this, "修改部门", etDepartment);
	}
	
	void btnTitle()
	{
		DialogHelper.showDialog(this, "修改职务", etTitle);
	}
	
	void btnMobile()
	{
		DialogHelper.showDialog(this, "修改手机", etMobile);
	}
	
	void btnEmail()
	{
		DialogHelper.showDialog(this, "修改邮箱", etEmail);
	}
	
	void btnAddr()
	{
		DialogHelper.showDialog(this, "修改地址", etAddr);
	}
	
	void btnBack()
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_user_card);
		
		etName = (TextView)this.findViewById(R.id.etName);
		etCompany = (TextView)this.findViewById(R.id.etCompany);
		etDepartment = (TextView)this.findViewById(R.id.etDepartment);
		etTitle = (TextView)this.findViewById(R.id.etTitle);
		etMobile = (TextView)this.findViewById(R.id.etMobile);
		etEmail = (TextView)this.findViewById(R.id.etEmail);
		etAddr = (TextView)this.findViewById(R.id.etAddr);
		
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnOk)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnName)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnCompany)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnDepartment)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnTitle)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnMobile)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnEmail)).setOnClickListener(clickListener);
		((LinearLayout)findViewById(R.id.btnAddr)).setOnClickListener(clickListener);
		
		// get user card
		mInstance = this;
		// A 0 result marks the card as already stored, so a later btnOk modifies it rather than
		// adding it.
		if(0 == Platform.mInstance.get_user_card(Platform.mInstance.self_id()))
		{
			mNewCard = false;
		}
	}

	/**
	 * The fields change only when parsing returns 0 and yields at least one card; only the first
	 * card is used. The views must already be bound by onCreate.
	 */
	public void updateCard(String xml)
	{
		
		ArrayList<PublicObject.UserCard> listCard = new ArrayList<PublicObject.UserCard>();
		if(XmlFactory.parse_user_card(xml, listCard) == 0 && listCard.size() > 0)
		{
			mCard = listCard.get(0);
			etName.setText(mCard.mUserName);
			etCompany.setText(mCard.mCompany);
			etDepartment.setText(mCard.mDepartment);
			etTitle.setText(mCard.mTitle);
			etMobile.setText(mCard.mMobile);
			etEmail.setText(mCard.mEmail);
			etAddr.setText(mCard.mAddr);
		}
	}
	//设置按钮到监听器
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Ids without a case are ignored.
			switch (v.getId())
			{
			case R.id.btnCompany:
				btnCompany();
				break;
			case R.id.btnName:
				btnName();
				break;
			case R.id.btnDepartment:
				btnDepartment();
				break;
			case R.id.btnTitle:
				btnTitle();
				break;
			case R.id.btnMobile:
				btnMobile();
				break;
			case R.id.btnEmail:
				btnEmail();
				break;
			case R.id.btnAddr:
				btnAddr();
				break;
			case R.id.btnOk:
				btnOk();
				break;
			case R.id.btnCancel:
				btnBack();
				break;
			}
		}
	};
}
