/*
 * Feeds an expandable list with note groups (TreeNode), each holding note entries (BookItem).
 * treeNodes is shared by reference: updateTreeNode swaps it and RemoveAll clears it in place. The
 * id-based helpers find a group by mGroupID and edit its items without notifying the list, so
 * callers call notifyDataSetChanged themselves. setSelectItem is the exception and invalidates the
 * list itself. Each row view is built new, and the two selection fields decide which single row is
 * colored.
 */
package com.cloud.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.CaldeDor.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class CloudNotesTreeAdapter extends BaseExpandableListAdapter{
	public static final int PaddingLeft = 0;
    public static final int ItemHeight = 72;    
    /**
     * Holds a group position, not a group id, and is compared with groupPosition in both view
     * methods.
     */
    public int mSelectGroup = 0;
    /**
     * -1 highlights the group row itself, while 0 or more highlights that child in mSelectGroup.
     */
    public int mSelectItem = -1;
	
    public List<TreeNode> treeNodes = new ArrayList<TreeNode>();
    Context parentContext;
    
    static public class BookItem {
		public boolean mDownload;
		public String mName;
	}
    
	static public class TreeNode  {
	    public int mGroupID;		
		public String mName;
		/**
		 * deleteChild acts only when this is true.
		 */
		public boolean mDownload;
	    
		public List<BookItem> mItems = new ArrayList<BookItem>();
	}
    
    public CloudNotesTreeAdapter(Context parentContext) {
        this.parentContext = parentContext;
    }
    
    /**
     * Builds a new full-width row ItemHeight pixels high, with text centred vertically at the
     * left.
     */
    public static TextView getTextView(Context context) {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ItemHeight);
        TextView textView = new TextView(context);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);       
        return textView;
    }
    
    public List<TreeNode> getTreeNode() {
        return treeNodes;
    }
    
    public void setSelectItem(int group,int item)
    {    	
    	mSelectItem = item;
    	mSelectGroup = group;
	   	notifyDataSetInvalidated();  	
    }
    
    public void modifyGroup(int group_id,String name)
    {
    	TreeNode node = getGroupById(group_id);
    	if(node!=null)
    	{
    		node.mName = name;
    	}
    }
       
    public void deleteGroup(int group_id)
    {
    	for(int i=0;i<treeNodes.size();i++)
    	{
    		if(treeNodes.get(i).mGroupID == group_id)
    		{
    			treeNodes.remove(i);
    			 break;
    		}
    	}
    }
    
	/**
	 * Requires group_id to be present in treeNodes. A name that is already listed is ignored.
	 */
	public void addChild(int group_id,String name)
    {
		TreeNode node = getGroupById(group_id);		
		if(node.mItems == null)
			node.mItems = new ArrayList<BookItem>();
		for(int i=0;i<node.mItems.size();i++)
		{
			if(node.mItems.get(i).mName.contentEquals(name))
				return;
		}		
		BookItem book =new BookItem();
		book.mName = name;
		book.mDownload = false;
		node.mItems.add(book);
    }
	
	/**
	 * Does nothing unless the group exists and has mDownload set. Only the first item with the
	 * name is removed.
	 */
	public void deleteChild(int group_id,String name)
    {
        TreeNode node = getGroupById(group_id);

        if ((node == null) || !node.mDownload)
            return;

        for(int i=0;i<node.mItems.size();i++)
        {
            if((node.mItems.get(i)).mName.contentEquals(name))
            {
               node.mItems.remove(i);
               break;
            }
        }
    }
	
	public BookItem getChildItem(int group_id,String name)
    {
		TreeNode node = getGroupById(group_id);
        if(node == null || node.mItems == null)
            return null;
        for(int i=0;i<node.mItems.size();i++)
        {
            if(node.mItems.get(i).mName.contentEquals(name))
                return node.mItems.get(i);
        }
        return null;
    }
      
	/**
	 * An empty new_name means the title was kept, as CloudNoteItem passes it. Only the first match
	 * is renamed.
	 */
	public void modifyChild(int group_id,String old_name,String new_name)
    {
        if(new_name.length() == 0)
            return;

        TreeNode node = getGroupById(group_id);
        if(node==null)
        	return;

        for(int i=0;i<node.mItems.size();i++)
        {
            if(node.mItems.get(i).mName.contentEquals(old_name))
            {
                node.mItems.get(i).mName = new_name;
               break;
            }
        }
    }

    /**
     * Adopts the caller's list object itself, so later changes on either side show in the other.
     */
    public void updateTreeNode(List<TreeNode> nodes) {
        treeNodes = nodes;
    }
    
    /**
     * Clears the list in place, which also empties a list handed in through updateTreeNode.
     */
    public void RemoveAll(){
    	treeNodes.clear();

    }
    
    public Object getChild(int groupPosition, int childPosition) {
        return treeNodes.get(groupPosition).mItems.get(childPosition);
    }

    public int getChildrenCount(int groupPosition) {
    	if(treeNodes.get(groupPosition).mItems == null)
    		return 0;
    	else 
    		return treeNodes.get(groupPosition).mItems.size();
    }

    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        BookItem book = (BookItem) getChild(
                groupPosition, childPosition);
        // convertView is ignored, and a new TextView is made for every child row.
        TextView textView = getTextView(parentContext);

        textView.setText(book.mName);
        // The children should be a Level deeper.
        textView.setPadding(36 + PaddingLeft, 0, 0, 0);
        textView.setTextColor(Color.rgb(0, 0, 0));
        // A child is highlighted only when both its group and child positions match the selection.
        if(mSelectGroup == groupPosition && mSelectItem == childPosition)
        {
        	textView.setBackgroundColor(textView.getResources().getColor(R.color.qinglv));
        }
        else
        {
        	textView.setBackgroundColor(0);
        }
        
        Drawable d = textView.getResources().getDrawable(R.drawable.doc); 		
		/// 这一步必须要做,否则不会显示.
		d.setBounds(0, 0, 48, 48);
		//在Text中的哪个位置画，目前定义的是左边.
		textView.setCompoundDrawables(d, null, null, null);
        
        return textView;
    }

    @SuppressLint("ResourceAsColor")
	public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        TextView textView = getTextView(parentContext);
        textView.setText(((TreeNode) getGroup(groupPosition)).mName);
        textView.setPadding(80 + PaddingLeft, 0, 0, 0);
        textView.setTextColor(Color.rgb(0, 0, 0));
        // A group is highlighted only while no child in it is selected.
        if(mSelectGroup == groupPosition && mSelectItem == -1)
        {
        	textView.setBackgroundColor(textView.getResources().getColor(R.color.yellow));
        }
        else
        {
        	textView.setBackgroundColor(0);
        }
        return textView;
    }

    public Object getGroup(int groupPosition) {
        return treeNodes.get(groupPosition);
    }
    
    /**
     * Scans in order and returns the first group with that id, or null.
     */
    public TreeNode getGroupById(int group_id) {
    	TreeNode node;
    	for(int i=0;i<treeNodes.size();i++)
    	{
    		node = treeNodes.get(i);
    		int id = node.mGroupID;
    		if(id == group_id)
    			return node;
    	}
        return null;
    }    

    public int getGroupCount() {
        return treeNodes.size();
    }

    /**
     * Child ids are their positions, while group ids are their mGroupID values.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public long getGroupId(int groupPosition) {
        return treeNodes.get(groupPosition).mGroupID;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
}
