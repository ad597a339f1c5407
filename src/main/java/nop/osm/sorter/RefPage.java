/*
 * Stores SIZE references in parallel arrays, plus a next link per slot (-1 for none) for chaining
 * entries. add narrows file to byte and size to int, and get rebuilds a new ElementRef from those
 * narrowed values.
 */
package nop.osm.sorter;

class RefPage {

	public static final int SIZE=10000;
	
	long[] id=new long[SIZE];
	long[] start=new long[SIZE];
	byte[] file=new byte[SIZE];
	int[] size=new int[SIZE];
	int[] next=new int[SIZE];
	int count;
	
	public RefPage() {
	}

	/**
	 * Returns the local slot number; callers check hasSpace first.
	 */
	public int add(ElementRef ref) {
		id[count]=ref.id;
		start[count]=ref.start;
		file[count]=(byte)ref.file;
		size[count]=(int)ref.size;
		next[count]=-1;
		return count++;
	}

	public boolean hasSpace() {
		return count<id.length;
	}

	
	public long getId(int i) {
		return id[i];
	}
	
	public int getNext(int i) {
		return next[i];
	}
	
	public void setNext(int i, int val) {
		next[i]=val;
	}

	public ElementRef get(int i) {
		return new ElementRef(id[i],file[i],start[i],size[i]);
	}
}
