/*
 * Stores nodes (an id and two coordinates) in fixed-size TreePage blocks addressed by one global
 * int index, and links them into a height-balanced binary tree keyed on the id so that copyTo can
 * emit them in ascending id order. add appends the node to the current page, then insert walks
 * down from the root and rebalances on the way back up with rotateLeft and rotateRight, keeping
 * each slot's subtree depth on its page. A parent index below zero stands for the rootIndex field
 * in getPointer and setPointer, so a rotation at the top rewires the root like any child link.
 * copyTo is meant to run after all adds.
 */
package nop.osm.nodetree;

import java.io.IOException;
import java.util.ArrayList;

import nop.osm.nodeindex.NodeIndex;

public class NodeTree {

	/**
	 * Global index i lives in page i/PAGE_SIZE at offset i%PAGE_SIZE, because each page's base is
	 * its list position times PAGE_SIZE.
	 */
	private ArrayList<TreePage> pages;

	private TreePage current;

	public NodeTree() {
		pages = new ArrayList<TreePage>(200000);
		createPage();
		this.rootIndex = -1;
	}

	private void createPage() {
		current = new TreePage(pages.size());
		pages.add(current);
	}

	
	/**
	 * node[0] is the key, while node[1] and node[2] are narrowed to int by TreePage.add; an id
	 * equal to an existing one takes the right branch in insert.
	 */
	public void add(long[] node) {
		if(current.isFull())
			createPage();
		int index=current.add(node);
		long id=node[0];
		insert(id,index,-1,true);
	}

	// returns depth of the subtree below parent/sel after insertion
	private int insert(long id, int index, int parent, boolean sel) {
		int rightDepth = 0;
		int leftDepth = 0;
		// sel false follows the less pointer and sel true the more pointer of parent, and parent
		// -1 reads the root.
		int node=getPointer(parent, sel);
		if(node<0) {
			setPointer(parent, sel, index);
			return 1;
		} else {
			// took a left turn
			if(id<getId(node)) {
				leftDepth=insert(id, index, node, false);
				rightDepth=getDepth(node,true);
				// Example: if the left side grows to depth 3 while the right is 1, the difference
				// of 2 forces a rotation; the double rotation is used when the new id went into
				// the left child's right subtree.
				if(leftDepth-rightDepth>=2) {
					// rotate right
					int leftChild=getPointer(node, false);
					if (id < getId(leftChild)) {
						// simple rotation right
						return rotateRight(parent,sel,node);
					} else {
						// more complicate rotation, first left child to the left
						rotateLeft(node,false,leftChild);
						// then node to the right
						return rotateRight(parent,sel,node);
					}
				}
			} else {
				// took a right turn
				leftDepth=getDepth(node,false);
				rightDepth=insert(id,index,node,true);
				if(rightDepth-leftDepth>=2) {
					// rotate left
					int rightChild=getPointer(node,true);
					// Mirror of the left case, where a double rotation is needed when the id went
					// into the right child's left subtree.
					if(id>getId(rightChild)) {
						return rotateLeft(parent,sel,node);
					} else {
						// more complicate
						rotateRight(node,true,rightChild);
						return rotateLeft(parent,sel,node);
					}
				}
			}
		}
		// no rebalancing
		int depth=Math.max(leftDepth, rightDepth)+1;
		setDepth(node,depth);
		return depth;
	}

	/**
	 * The left child takes node's place under parent and node takes over that child's right
	 * subtree; node's depth is recomputed first because the child's new depth depends on it, and
	 * the child's depth is returned as the new height of this subtree.
	 */
	private int rotateRight(int parent, boolean sel, int node) {
		int leftChild=getPointer(node,false);
		setPointer(node, false, getPointer(leftChild,true));
		setPointer(leftChild,true,node);
		setPointer(parent, sel, leftChild);
		int depth=Math.max(getDepth(node,false),getDepth(node,true))+1;
		setDepth(node, depth);
		depth=Math.max(getDepth(leftChild,false),depth)+1;
		setDepth(leftChild, depth);
		return depth;
	}

	/**
	 * Mirror of rotateRight, where the right child is lifted and node inherits its left subtree.
	 */
	private int rotateLeft(int parent, boolean sel, int node) {
		int rightChild=getPointer(node,true);
		setPointer(node, true, getPointer(rightChild,false));
		setPointer(rightChild,false,node);
		setPointer(parent, sel, rightChild);
		int depth=Math.max(getDepth(node,false),getDepth(node,true))+1;
		setDepth(node, depth);
		depth=Math.max(depth,getDepth(rightChild,true))+1;
		setDepth(rightChild, depth);
		return depth;
	}

	private void setDepth(int index, int depth) {
		pages.get(index/TreePage.PAGE_SIZE).setDepth(index,depth);
	}

	private int getDepth(int index) {
		return pages.get(index/TreePage.PAGE_SIZE).getDepth(index);
	}

	private long getId(int index) {
		return pages.get(index/TreePage.PAGE_SIZE).getId(index);
	}
	private int getPointer(int index, boolean sel) {
		if(index<0)
			return rootIndex;
		return pages.get(index/TreePage.PAGE_SIZE).getPointer(index, sel);
	}
	
	/**
	 * A missing child counts as depth 0, which makes a fresh leaf depth 1 and matches TreePage's
	 * initial depth.
	 */
	private int getDepth(int parent, boolean sel) {
		int index=getPointer(parent,sel);
		if(index<0)
			return 0;
		return pages.get(index/TreePage.PAGE_SIZE).getDepth(index);
	}
	
	private void setPointer(int index, boolean sel, int pt) {
		if(index<0) {
			rootIndex=pt;
			return;
		}
		pages.get(index/TreePage.PAGE_SIZE).setPointer(index, sel, pt);
	}
	
	private int rootIndex;
	/**
	 * One buffer reused for every node that copy hands to storeNode.
	 */
	private long[] node=new long[3];
	private long outCnt=0;
	
	public void copyTo(NodeIndex nodeIndex) throws IOException {
		copy(rootIndex, nodeIndex);
		System.out.println("written "+outCnt);
	}
	
	/**
	 * In-order walk of less subtree, node, then more subtree, which yields ascending ids;
	 * recursion depth equals the tree height.
	 */
	private void copy(int index, NodeIndex nodeIndex) throws IOException {
		TreePage page=pages.get(index/TreePage.PAGE_SIZE);
		int child=page.getLess(index);
		if(child>=0)
			copy(child,nodeIndex);
		page.getNode(index,node);
		nodeIndex.storeNode(node);
		outCnt++;
		child=page.getMore(index);
		if(child>=0)
			copy(child,nodeIndex);
	}
}
