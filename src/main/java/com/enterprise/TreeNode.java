/*
 * Holds one node of a tree built from flat rows. Each node keeps its own id and its parent's id,
 * while the parent and children links are wired from outside through setParent and the live list
 * that getChildren returns. isRoot and getLevel read only the parent link, not pId, so they are
 * right only once those links are set. The four marker annotations have runtime retention, so
 * reflection can read them on bean fields.
 */
package com.enterprise;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the enterprise tree: a branch or a leaf (a user). The annotations mark the fields of
 * a bean that hold the id, parent id, label and attached object.
 */
public class TreeNode
{
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface TreeNodeId {}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface TreeNodePid {}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface TreeNodeLabel {}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface TreeNodeObj {}

	private int id;
	private int pId;
	private String name;
	private boolean isLeaf;
	/**
	 * A node starts collapsed; only setExpand changes that.
	 */
	private boolean isExpand = false;
	private int icon;
	private Object obj;
	private TreeNode parent;
	/**
	 * getChildren hands out this list itself, so callers add children to it directly; it starts
	 * empty and is never null.
	 */
	private List<TreeNode> children = new ArrayList<TreeNode>();

	/**
	 * isLeaf is fixed here: a branch stays a branch while its children are not loaded yet.
	 */
	public TreeNode(int id, int pId, String name, boolean isLeaf)
	{
		this.id = id;
		this.pId = pId;
		this.name = name;
		this.isLeaf = isLeaf;
	}

	public int getId()
	{
		return id;
	}

	public int getpId()
	{
		return pId;
	}

	public String getName()
	{
		return name;
	}

	public int getIcon()
	{
		return icon;
	}

	public void setIcon(int icon)
	{
		this.icon = icon;
	}

	public void setObject(Object obj)
	{
		this.obj = obj;
	}

	public TreeNode getParent()
	{
		return parent;
	}

	public void setParent(TreeNode parent)
	{
		this.parent = parent;
	}

	public List<TreeNode> getChildren()
	{
		return children;
	}

	public boolean isRoot()
	{
		return parent == null;
	}

	public boolean isLeaf()
	{
		return isLeaf;
	}

	public boolean isExpand()
	{
		return isExpand;
	}

	public void setExpand(boolean isExpand)
	{
		this.isExpand = isExpand;
	}

	/**
	 * A root is level 0.
	 */
	public int getLevel()
	{
		// Recurses up the parent links, so a node whose parent's parent is a root is level 2; the
		// chain must end at a node with no parent.
		return parent == null ? 0 : parent.getLevel() + 1;
	}
}
