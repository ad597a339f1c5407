/*
 * Hands out long IDs from three fixed, non-overlapping numeric ranges through a lazily created
 * singleton. Callers must bracket use with start(range) and end(range) using the same constant.
 * Calling next() outside such a bracket, starting a second range, or ending a different one throws
 * IllegalStateException.
 */
package nop.osmc.generator;

public class IDGenerator {
	public static long LOCAL_ID = 21000000000L;
	
	public static final int NONE = -1;
	public static final int GEOMETRY = 0;
	public static final int RELATIONS = 1;
	public static final int COASTLINE = 2;
	private static IDGenerator instance;
	
	NumberRange ranges[] = new NumberRange[] {
		new NumberRange("idGenerator", 21000000000L, 21900000000L),
		new NumberRange("idRelations", 21900000000L, 22000000000L),
		new NumberRange("idCoastline", 22000000000L, 22100000000L)
	};
	
	int currentRange = NONE;
	
	private IDGenerator() {}
	
	public static IDGenerator get() {
		if(instance==null) instance = new IDGenerator();
		return instance;
	}
	
	public void start(int range) {
		if (currentRange!=NONE) throw new IllegalStateException("ID range already set "+currentRange);
		currentRange = range;
	}
	
	public long next() {
		if (currentRange==NONE) throw new IllegalStateException("No ID range set!");
		return ranges[currentRange].next();
	}
	
	public void end(int range) {
		if (currentRange!=range) throw new IllegalStateException("Ending wrong ID range "+currentRange);
		currentRange = NONE;
	}

	/**
	 * Rebases the geometry range 100 past lastid; e.g. lastid 500 sets start 600, so the next
	 * geometry ID is 601, and LOCAL_ID becomes 600.
	 */
	public void adjustLocalID(long lastid) {
		lastid += 100;
		IDGenerator.LOCAL_ID = lastid;
		ranges[GEOMETRY].set(lastid);
	}
	
	static class NumberRange {
		String name;
		long start, limit;
		long value;
		NumberRange(String id, long start, long limit) {
			name = id;
			this.start = start;
			this.limit = limit;
			value = start;
		}
		
		public void set(long v) {
			value =  start = v;
		}
				
		/**
		 * Pre-increments, so a fresh range first returns start+1; once value passes limit it wraps
		 * to start, and IDs repeat from there.
		 */
		public long next() {
			value++;
			if (value>limit || value<start) value = start;
			return value;
		}
	}
	
}
