/*
 * Holds the id, parent id and name that TreeBaseAdapter reads by reflection through the TreeNode
 * annotations to build nodes.
 */
package com.enterprise;

public class TreeBean {
	@TreeNode.TreeNodeId
	private int _id;
	@TreeNode.TreeNodePid
	private int parentId;
	@TreeNode.TreeNodeLabel
	private String name;
	private String desc;
	private long length;
	private Object obj;
	/**
	 * desc, length and obj are left at their defaults.
	 */
	public TreeBean(int id,int parentId,String name){
		this._id=id;
		this.parentId=parentId;
		this.name=name;
	}
	public Object getObject() {
		return obj;
	}
	public void setObject(Object obj) {
		this.obj = obj;
	}
}
