/*
 * Holds PAGE_SIZE node slots in parallel arrays, each slot addressed by the global index
 * base+offset. pointer and latLon are split in halves, with the less pointer and first coordinate
 * at the offset and the more pointer and second coordinate at PAGE_SIZE plus the offset. Pointers
 * start at -1 for no child and depths start at 1, as for a new leaf.
 */
package nop.osm.nodetree;

import java.util.Arrays;

public class TreePage {
	
	public static final int PAGE_SIZE=1000;
	
	private int base;
	private long[] id;
	private int[] depth;
	private int[] pointer;
	private int[] latLon;
	private int count;
	
		
	public TreePage(int ind) {
		base=ind*PAGE_SIZE;
		id=new long[PAGE_SIZE];
		depth=new int[PAGE_SIZE];
		pointer=new int[2*PAGE_SIZE];
		latLon=new int[2*PAGE_SIZE];
		Arrays.fill(pointer, -1);
		Arrays.fill(depth, 1);
		count=0;
	}
	
	/**
	 * Returns the global index of the new slot; callers check isFull first, since a full page
	 * would index past the arrays.
	 */
	public int add(long[] node) {
		id[count]=node[0];
		latLon[count]=(int)node[1];
		latLon[PAGE_SIZE+count]=(int)node[2];
		return base+count++;
	}
	
	public boolean isFull() {
		return count>=PAGE_SIZE;
	}

	
	/**
	 * select true addresses the second half of pointer, the same entries as setMore and getMore.
	 */
	public void setPointer(int index, boolean select, int pt) {
		pointer[(index-base)+(select?PAGE_SIZE:0)]=pt;
	}

	public int getPointer(int index, boolean select) {
		return pointer[(index-base)+(select?PAGE_SIZE:0)];
	}

	public void setLess(int index, int pt) {
		pointer[index-base]=pt;
	}

	public void setDepth(int index,int bal) {
		depth[index-base]=bal;
	}
	
	public int getDepth(int index) {
		return depth[index-base];
	}
	
	public void setMore(int index,int pt) {
		pointer[PAGE_SIZE+index-base]=pt;
	}

	public int getLess(int index) {
		return pointer[index-base];
	}

	public int getMore(int index) {
		return pointer[PAGE_SIZE+index-base];
	}
	
	public long getId(int index) {
		return id[index-base];
	}
	
	public void getNode(int index, long[] node) {
		index-=base;
		node[0]=id[index];
		node[1]=latLon[index];
		node[2]=latLon[PAGE_SIZE+index];
	}
}
