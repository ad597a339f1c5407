/*
 * Append-only store of ElementRef spread over RefPage blocks, where a global number is
 * page*SIZE+slot; for example, 23456 is page 2, slot 3456.
 */
package nop.osm.sorter;

import java.util.ArrayList;

class RefStore {

	public static final int MAX_ENTRY = 2000;
	public static final int SWAP_ENTRY = 500;
	ArrayList<RefPage> index=new ArrayList<RefPage>(20000);
	RefPage current;
	
	RefStore() {
		createPage();
	}

	private void createPage() {
		current=new RefPage();
		index.add(current);
	}

	public int add(ElementRef ref) {
		if(!current.hasSpace())
			createPage();
		// index.size()-1 is the current page's position, because createPage always appends the new
		// current page last.
		return (index.size()-1)*RefPage.SIZE+current.add(ref);
	}
	
	public ElementRef get(int no) {
		return getPage(no/RefPage.SIZE).get(no%RefPage.SIZE);
	}
	
	public long getId(int no) {
		return getPage(no/RefPage.SIZE).getId(no%RefPage.SIZE);
	}
	
	public int getNext(int no) {
		return getPage(no/RefPage.SIZE).getNext(no%RefPage.SIZE);
	}
	
	public void setNext(int no, int next) {
		getPage(no/RefPage.SIZE).setNext(no%RefPage.SIZE,next);
	}

	private RefPage getPage(int pos) {
		return index.get(pos);
	}

	
}
