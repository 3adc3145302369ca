/*
 * Adapts an in-memory list of contact nodes to list rows that show name, number and a selection
 * checkbox. updateContacts must fill mListContact from CloudContacts before the list view or
 * addContacts uses it, because the field starts null. Checkbox clicks write mSelect back into the
 * node, and getSelectContact later reads the first checked node.
 */
package com.cloud.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.CaldeDor.R;

import java.util.List;

public class CloudContactsAdapter extends BaseAdapter {
	
	public Context parentContext;
	public LayoutInflater mInflater;
	public List<CloudContacts.ContactNode> mListContact;
    public static final int ItemHeight = 48;
	    
    public CloudContactsAdapter(Context c) { //构造函数
    	parentContext = c;
        mInflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    
    public void updateContacts()
    {
    	CloudContacts contacts = new CloudContacts(parentContext);
    	// Replaces the whole list, so nodes appended by addContacts and any checked rows are lost
    	// on reload.
    	mListContact = contacts.getContactListEx();
    }
    
    /**
     * Appends to the list in memory only. The caller stores the contact and calls
     * notifyDataSetChanged.
     */
    public void addContacts(String name,String number)
    {
    	CloudContacts.ContactNode contact = new CloudContacts.ContactNode();
    	contact.mName = name;
    	contact.mNumber = number;
    	contact.mSelect = false;
    	mListContact.add(contact);
    }
    
    /**
     * Several rows can be checked at once. The lowest index wins, and a new blank node is returned
     * when none is checked, never null.
     */
    public CloudContacts.ContactNode getSelectContact()
    {
    	CloudContacts.ContactNode node = new CloudContacts.ContactNode();
    	for (int i=0;i<mListContact.size();i++)
    	{
    		if (mListContact.get(i).mSelect)
    		{
    			return mListContact.get(i);
    		}
    	}
    	return node;
    }
    
	@Override
	public int getCount() {
		return mListContact.size();
	}

	@Override
	public Object getItem(int position) {
		return mListContact.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0.
		return 0;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Recycled rows are rebound in full below, including their checkbox listener, so a reused
		// view writes to the node now at this position.
		if (view == null)
			view = mInflater.inflate(R.layout.cloud_contact_item,parent,false);
		final CheckBox cbSelect = (CheckBox)view.findViewById(R.id.checkBox);
		TextView textName = (TextView)view.findViewById(R.id.textName);
		TextView textNumber = (TextView)view.findViewById(R.id.textNumber);
        CloudContacts.ContactNode node = mListContact.get(position);
        textName.setText(node.mName);
        textNumber.setText(node.mNumber);
        cbSelect.setChecked(node.mSelect);
        cbSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloudContacts.ContactNode node = mListContact.get(position);
				node.mSelect = cbSelect.isChecked();
			}
        });
        return view;
	}
}
