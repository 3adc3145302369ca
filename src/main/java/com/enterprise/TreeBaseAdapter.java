/*
 * Shows a tree as a flat ListView. mAllNodes holds every node, and addNode keeps each subtree in a
 * contiguous run right after its parent. mNodes is the visible subset, and getCount, getItem and
 * getView all read from it. Each change to the tree or to a node's expanded state rebuilds mNodes
 * from mAllNodes and then calls notifyDataSetChanged. Beans are turned into nodes by reflection
 * over the TreeNode annotations, and subclasses supply the row views.
 */
package com.enterprise;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.List;

public abstract class TreeBaseAdapter<T> extends BaseAdapter 
{
	protected List<TreeNode> mNodes;
	protected LayoutInflater mInflater;
	protected List<TreeNode> mAllNodes;
	protected Context mContext;

	public TreeBaseAdapter(Context context, List<T> data, int defaultExpandLevel)throws IllegalArgumentException, IllegalAccessException 
	{
		mContext=context;
		mAllNodes = TreeHelper.getSortedNodes(data, defaultExpandLevel);
		mNodes = TreeHelper.filterVisibleNode(mAllNodes);
		mInflater = LayoutInflater.from(context);
	}

	public interface OnTreeNodeClickListener
	{		
		public void onClick(TreeNode node,int position);
	}
	
	private OnTreeNodeClickListener onTreeNodeClickListener;

	/**
	 * Clicking a row first toggles that node and then notifies the listener. Toggling only changes
	 * rows below the clicked one, so mNodes.get(position) still returns the clicked node.
	 */
	public void inital(ListView listView,OnTreeNodeClickListener onTreeNodeClickListener)
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				expandOrCollapse(position);
				if(TreeBaseAdapter.this.onTreeNodeClickListener!=null){
					TreeBaseAdapter.this.onTreeNodeClickListener.onClick(mNodes.get(position),position);
				}
			}
		});
		this.onTreeNodeClickListener=onTreeNodeClickListener;		
	}
	public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener)
	{
		this.onTreeNodeClickListener = onTreeNodeClickListener;
	}
	
	/**
	 * Places the new node right after its parent, ahead of the parent's existing children.
	 */
	public void addBeforeNode(T beanT,int expandLevel,boolean isLeaf)throws IllegalArgumentException, IllegalAccessException
	{  
		Class<? extends Object> clazz = beanT.getClass();
		Field[] declaredFields = clazz.getDeclaredFields();
		Field parentId = null;
		Field id = null;
		Field label = null;
		// -1 and null mark fields not yet read, and scanning stops once id, parent id and label
		// are all set.
		int nId=-1;int nPid=-1;String sLabel=null;
		boolean isFind=false;
		for (Field field : declaredFields)
		{		
			if (field.getAnnotation(TreeNode.TreeNodeId.class) != null)
			{
				id = field;
				id.setAccessible(true);
				nId=id.getInt(beanT);
			}
			if (field.getAnnotation(TreeNode.TreeNodePid.class) != null)
			{
				parentId = field;
				parentId.setAccessible(true);
				nPid=parentId.getInt(beanT);
			}
			if (field.getAnnotation(TreeNode.TreeNodeLabel.class) != null)
			{
				label = field;
				label.setAccessible(true);
				sLabel=(String)label.get(beanT);
			}
			if(nId!=-1&&nPid!=-1&&sLabel!=null){
				break;
			}
		}
		TreeNode node=new TreeNode(nId,nPid,sLabel,isLeaf);
		int pos=0;
		// insert directly after the parent node
		for(TreeNode n:mAllNodes){
			pos++;
			if(nPid==n.getId()){
				n.getChildren().add(node);
				node.setParent(n);
				mAllNodes.add(pos, node);
				isFind=true;
				break;
			}
		}
		// A node whose parent id matches no existing node is appended at the end as a top-level
		// node, and only such nodes get an icon assigned here.
		if(!isFind){
			mAllNodes.add(node);
			TreeHelper.setNodeIcon(node);
		}
		mNodes = TreeHelper.filterVisibleNode(mAllNodes);
		notifyDataSetChanged();
	}
	public void addNode(T beanT,int expandLevel,boolean isLeaf)throws IllegalArgumentException, IllegalAccessException
	{ 
		Class<? extends Object> clazz = beanT.getClass();
		Field[] declaredFields = clazz.getDeclaredFields();
		Field parentId = null;
		Field id = null;
		Field label = null;
		Field obj=null;
		// Reads id, parent id, label and an optional TreeNodeObj payload from the bean's annotated
		// fields.
		int nId=-1;int nPid=-1;String sLabel=null;Object objData=null;
		boolean isFind=false;
		for (Field field : declaredFields)
		{		
			if (field.getAnnotation(TreeNode.TreeNodeId.class) != null)
			{
				id = field;
				id.setAccessible(true);
				nId=id.getInt(beanT);
			}
			if (field.getAnnotation(TreeNode.TreeNodePid.class) != null)
			{
				parentId = field;
				parentId.setAccessible(true);
				nPid=parentId.getInt(beanT);
			}
			if (field.getAnnotation(TreeNode.TreeNodeLabel.class) != null)
			{
				label = field;
				label.setAccessible(true);
				sLabel=(String)label.get(beanT);
			}
			if (field.getAnnotation(TreeNode.TreeNodeObj.class) != null)
			{
				obj = field;
				obj.setAccessible(true);
				objData=obj.get(beanT);
			}
			if(nId!=-1&&nPid!=-1&&sLabel!=null){
				break;
			}
		}
		
		TreeNode node=new TreeNode(nId,nPid,sLabel,isLeaf);
		node.setObject(objData);
		int pos=0;
		// insert after the parent's existing children and their loaded descendants
		for(TreeNode n:mAllNodes){
			pos++;
			if(nPid==n.getId()){
				// pos is one past the parent's index; the rows below it that sit deeper than the
				// parent are its subtree, which the new node follows.
				int addPos=pos;
				// For example, with mAllNodes holding A(level 0), B(1), C(2), D(0) and a new child
				// of A, pos is 1. B and C are deeper than A, and D is not, so the node goes in at
				// index 3, giving A, B, C, new, D.
				while(addPos<mAllNodes.size() && mAllNodes.get(addPos).getLevel()>n.getLevel())
					addPos++;
				n.getChildren().add(node);
				node.setParent(n);
				mAllNodes.add(addPos, node);
				isFind=true;
				break;
			}
		}
		// With no matching parent, the node is appended at the end and gets its icon here.
		if(!isFind){
			mAllNodes.add(node);
			TreeHelper.setNodeIcon(node);
		}
		// 过滤出可见的节点
		mNodes = TreeHelper.filterVisibleNode(mAllNodes);
		notifyDataSetChanged();
	}

	/**
	 * Toggles the expanded state of the non-leaf node at the given position.
	 * @param position
	 */
	public void expandOrCollapse(int position)
	{
		// position indexes the visible list mNodes, not mAllNodes.
		TreeNode n = mNodes.get(position);
		if (n != null)
		{
			if (n.isLeaf())
			{
				return;
			}
			// The toggled flag decides which descendants filterVisibleNode keeps.
			n.setExpand(!n.isExpand());
			mNodes = TreeHelper.filterVisibleNode(mAllNodes);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return mNodes.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mNodes.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row id is the visible position, so it changes when nodes above it expand, collapse
		// or are added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TreeNode node = mNodes.get(position);
		convertView = getConvertView(node, position, convertView, parent);
		// Any left padding set by getConvertView is replaced with an indent of 30 px per level, so
		// a level-2 node starts at 60 px.
		convertView.setPadding(node.getLevel() * 30, 3, 3, 3);
		return convertView;
	}

	public abstract View getConvertView(TreeNode node, int position,
			View convertView, ViewGroup parent);
}
