package nop.osm.sorter;

/**
 * A byte range from start to start+size in input file number file, keyed by the id of its first
 * element.
 */
class ElementRef implements Comparable {
	long id;
	long start;
	int file;
	long size;
	ElementRef next;
	
	ElementRef(long id, int part, long pos) {
		this.id=id;
		file=part;
		this.start=pos;
	}

	public ElementRef(long id, int file, long start, long size) {
		this.id=id;
		this.start=start;
		this.file=file;
		this.size=size;
	}

	public void setEnd(long end) {
		size=end-start;
	}

	@Override
	public int compareTo(Object o) {
		return Long.compare(this.id, ((ElementRef)o).id);
	}

	public boolean canMerge(ElementRef ref) {
		// Accepts only a later range in the same file that begins at most 2 bytes after this one
		// ends. For example, start 100 with size 50 accepts ref.start up to 152.
		return file==ref.file && ref.start>start && start+size+2>=ref.start && size<100000000;
	}

	public void merge(ElementRef ref) {
		setEnd(ref.start+ref.size);
	}
	
	@Override
	public String toString() {
		return "Ref ("+file+") " +id+": "+start+": "+size;
	}
}
