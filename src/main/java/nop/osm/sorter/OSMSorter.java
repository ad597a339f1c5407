package nop.osm.sorter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import nop.Log;
import nop.osm.OSMElement;
import nop.osm.OSMInputChannel;
import nop.osm.OSMInputFile;
import nop.osm.OSMOutputChannel;
import nop.osmc.Dir;
import nop.osmc.generator.IDGenerator;

/**
 * Sorts the elements of several XML inputs by copying raw byte ranges: nodes, then ways, then
 * relations, each in ascending id order.
 */
public class OSMSorter {
	
	public static final int LOW=0;
	public static final int HIGH=1;
	/**
	 * Index 3 ("/osm") marks the end of a file. Indexes 0 to 2 double as the element type.
	 */
	private static final char[][] startTags={"node".toCharArray(),"way".toCharArray(),"relation".toCharArray(),"/osm".toCharArray()};
	private static final char[][][] endTags={ { "/node".toCharArray()}, { "/way".toCharArray()}, { "/relation"
	                                                                       .toCharArray()}};
	/**
	 * Holds the run still being extended for each type and id range. Ids at or above
	 * IDGenerator.LOCAL_ID are kept in a separate run.
	 */
	ElementRef[][] collect;
	RefStore store=new RefStore();
	int[] refs;
	int[] shortcut;
	ArrayList<String> files;
	boolean analyzed;
	
	public OSMSorter(ArrayList<String> files) {
		this.files=files;
		refs=new int[3];
		shortcut=new int[3];
		Arrays.fill(refs, -1);
		Arrays.fill(shortcut, -1);
		collect=new ElementRef[3][2];
		analyzed=analyze();
	}
	
	public boolean analyze() {
		boolean ok=true;
		// The first failing file stops the scan. analyzed then stays false and sortTo returns
		// false.
		for(int i=0;i<files.size() && ok;i++) {
			try {
				OSMInputChannel.TagDescriptor td=new OSMInputChannel.TagDescriptor();
				OSMInputChannel in=new OSMInputChannel(Dir.getDataFile(files.get(i)));
				while(true) {
					in.find(startTags, td);
					if(td.index==3) {
						in.close();
						break;
					}
					// found a tag, determine id and startPos
					int type=td.index;
					ElementRef ref=new ElementRef(td.id,i,td.startPos);
					// skip to end of element:
					in.find(endTags[type], td);
					ref.setEnd(td.endPos);
					int range=(ref.id>=IDGenerator.LOCAL_ID?HIGH:LOW);
					if(collect[type][range]==null) {
						collect[type][range]=ref;
					} else {
						// Consecutive elements of one type are joined into one range, which is
						// sorted by its first id only.
						if(collect[type][range].canMerge(ref)) {
							collect[type][range].merge(ref);
						} else {
							// store as is:
							add(type,collect[type][range]);
							collect[type][range]=ref;
						}
					}
				}
			} catch(Exception e) {
				Log.log("reading input file "+files.get(i),e);
				ok=false;
			}
		}
		if(ok) {
			// Flushes the runs still open after the last file.
			for(int i=0;i<collect.length;i++) {
				ElementRef[] refs=collect[i];
				for(int j=0;j<refs.length;j++) {
					if(refs[j]!=null) { 
						add(i,refs[j]);
					}
				}
			}
			turnIndex();
		}
		return ok;
	}

	// store the reverse ordered part and properly terminated
	private void turnIndex() {
		// Lists are built in descending id order. Reversing each in place gives ascending order,
		// ending in -1.
		for(int i=0;i<refs.length;i++) {
			int index=refs[i];
			if(index==-1)
				continue;
			int nextIndex=-1;
			int prevIndex=-1;
			do {
				prevIndex=store.getNext(index);
				store.setNext(index, nextIndex);
				nextIndex=index;
				index=prevIndex;
			} while(index>=0);
			refs[i]=nextIndex;
		}
	}

	/**
	 * Inserts into the list for this type, kept in descending id order with refs[type] as the head
	 * holding the largest id.
	 */
	private void add(int type, ElementRef ref) {
		long id=ref.id;
		int index=store.add(ref);
		int lastIndex=refs[type];
		if(lastIndex<0) {
			// store reversed
			refs[type]=index;
		} else {
			// Ascending input takes this path. Equal ids also become the new head.
			if(id>=store.getId(lastIndex)) {
				store.setNext(index, lastIndex);
				refs[type]=index;
			} else {
				int prevIndex=-1;
				// shortcut is the previous insertion point. Scanning may resume there when the new
				// id is below its id, since every entry before it holds a larger or equal id.
				if(shortcut[type]>=0) {
					if(id<store.getId(shortcut[type])) {
						prevIndex=shortcut[type];
						lastIndex=store.getNext(prevIndex);
					}
				}
				while(lastIndex>=0 && id<store.getId(lastIndex)) {
					prevIndex=lastIndex;
					lastIndex=store.getNext(lastIndex);
				}
				store.setNext(prevIndex, index);
				store.setNext(index, lastIndex);
				shortcut[type]=prevIndex;
			}
		}
	}

	public boolean sortTo(File dest) {
		if(!analyzed)
			return false;
		try {
			OSMInputChannel[] in=new OSMInputChannel[files.size()];
			for(int i=0;i<files.size();i++) {
				in[i]=new OSMInputChannel(Dir.getDataFile(files.get(i)));
			}
			OSMOutputChannel out=new OSMOutputChannel(dest);
			for(int i=0;i<refs.length;i++) {
				int index=refs[i];
				while(index>=0) {
					ElementRef ref=store.get(index);
					// Copies the range's raw bytes directly into the output.
					in[ref.file].getChannel().transferTo(ref.start,ref.size,out.getChannel());
					index=store.getNext(index);
				}
			}
			out.conclude();
			for(int i=0;i<in.length;i++) {
				in[i].close();
			}
			return true;
		} catch (Exception e) {
			Log.log("sorting data",e);
			return false;
		}
	}

	// debug
	public static void dump(String file, String to) {
		String lastItem="";
		try {
			PrintWriter out=new PrintWriter(to);
			OSMInputFile in=new OSMInputFile(new File(file));
			for(OSMElement item=in.getNext();item!=null;item=in.getNext()) {
				out.println(item.getUniqueId());
				lastItem=item.getUniqueId();
			}
			in.close();
			out.close();
		} catch (Exception e) {
			System.out.println("last Item "+lastItem);
			e.printStackTrace();
		}
		
	}

}
