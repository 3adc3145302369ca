/*
 * Reads annotated fields from the beans by reflection and builds linked TreeNodes. getSortedNodes
 * orders them depth-first from each root through addNode, which sets the starting expand state and
 * icons. filterVisibleNode then gives the rows to show for the current expand states. The expand
 * or collapse handler should call it again with the full list from getSortedNodes.
 */
package com.enterprise;

import com.CaldeDor.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the node list of the enterprise tree and picks the rows to show.
 */
public class TreeHelper
{
	/**
	 * Turns the beans into linked nodes in display order, each parent followed by its children.
	 * Nodes on levels below defaultExpandLevel start expanded; a bean that no bean names as parent
	 * is a leaf.
	 */
	public static <T> List<TreeNode> getSortedNodes(List<T> beans, int defaultExpandLevel) throws IllegalArgumentException, IllegalAccessException
	{
		// Parallel arrays: index i holds bean i's id, parent id, label and object.
		int count = beans.size();
		int[] ids = new int[count];
		int[] pIds = new int[count];
		String[] labels = new String[count];
		Object[] objs = new Object[count];
		for (int i = 0; i < count; i++)
		{
			T bean = beans.get(i);
			// Only fields declared on the bean's own class are read; a missing id or parent field
			// stays 0 and a missing label stays null.
			for (Field field : bean.getClass().getDeclaredFields())
			{
				// Lets private annotated fields be read.
				field.setAccessible(true);
				if (field.getAnnotation(TreeNode.TreeNodeId.class) != null)
					ids[i] = field.getInt(bean);
				if (field.getAnnotation(TreeNode.TreeNodePid.class) != null)
					pIds[i] = field.getInt(bean);
				if (field.getAnnotation(TreeNode.TreeNodeLabel.class) != null)
					labels[i] = (String)field.get(bean);
				if (field.getAnnotation(TreeNode.TreeNodeObj.class) != null)
					objs[i] = field.get(bean);
			}
		}
		List<TreeNode> linked = new ArrayList<TreeNode>();
		for (int i = 0; i < count; i++)
		{
			// A node is a leaf unless some bean names it as parent.
			boolean isLeaf = true;
			// This check compares every pair of beans, so the work grows with the square of the
			// count.
			for (int j = 0; j < count; j++)
			{
				if (j != i && pIds[j] == ids[i])
					isLeaf = false;
			}
			TreeNode node = new TreeNode(ids[i], pIds[i], labels[i], isLeaf);
			node.setObject(objs[i]);
			linked.add(node);
		}
		// A child is attached to the first node whose id matches its parent id; break stops a
		// second node with the same id from claiming it.
		for (TreeNode child : linked)
		{
			for (TreeNode parent : linked)
			{
				if (parent != child && parent.getId() == child.getpId())
				{
					parent.getChildren().add(child);
					child.setParent(parent);
					break;
				}
			}
		}
		List<TreeNode> result = new ArrayList<TreeNode>();
		for (TreeNode node : linked)
		{
			if (node.isRoot())
				addNode(result, node, defaultExpandLevel);
		}
		return result;
	}

	private static void addNode(List<TreeNode> result, TreeNode node, int defaultExpandLevel)
	{
		result.add(node);
		// The expand state is set before recursing, so children are still visited whether or not
		// their parent starts expanded.
		if (node.getLevel() < defaultExpandLevel)
			node.setExpand(true);
		setNodeIcon(node);
		for (TreeNode child : node.getChildren())
			addNode(result, child, defaultExpandLevel);
	}

	/**
	 * The roots and the nodes whose ancestors are all expanded, in the order of all. The branch
	 * icons are refreshed on the way, since an expand or collapse only calls this.
	 */
	public static List<TreeNode> filterVisibleNode(List<TreeNode> all)
	{
		List<TreeNode> visible = new ArrayList<TreeNode>();
		for (TreeNode node : all)
		{
			setNodeIcon(node);
			TreeNode parent = node.getParent();
			// Walks up past expanded ancestors. Reaching null means all of them are expanded. For
			// example, with A expanded and B collapsed, B's child C stops at B and is hidden.
			while (parent != null && parent.isExpand())
				parent = parent.getParent();
			if (parent == null)
				visible.add(node);
		}
		return visible;
	}

	/**
	 * Branches get tree_ex when expanded and tree_ec when collapsed. Leaves show a face instead.
	 */
	public static void setNodeIcon(TreeNode node)
	{
		if (node.isLeaf())
			return;
		// The icon follows the current expand state, so it has to be reset after every toggle.
		node.setIcon(node.isExpand() ? R.drawable.tree_ex : R.drawable.tree_ec);
	}
}
