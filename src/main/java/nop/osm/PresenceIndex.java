package nop.osm;

import java.util.HashSet;

/**
 * A set of element ids held as bits in pages that are allocated on demand
 * (node ids go up to 12e9). Ids outside 0..maxId are kept in a hash set.
 */
public class PresenceIndex {

    private static final int PAGE_SHIFT = 16; // 64k ids per page
    private static final int PAGE_WORDS = (1 << PAGE_SHIFT) / 64;

    private final long maxId;
    private final long[][] pages;
    private final HashSet<Long> others = new HashSet<Long>();

    public PresenceIndex(long maxId) {
        this.maxId = maxId;
        pages = new long[(int)(maxId >>> PAGE_SHIFT) + 1][];
    }

    public void add(long id) {
        if( id < 0 || id > maxId ) {
            others.add(id);
            return;
        }
        int page = (int)(id >>> PAGE_SHIFT);
        if( pages[page] == null )
            pages[page] = new long[PAGE_WORDS];
        int bit = (int)(id & ((1 << PAGE_SHIFT) - 1));
        pages[page][bit >>> 6] |= 1L << bit;
    }

    public boolean contains(long id) {
        if( id < 0 || id > maxId )
            return others.contains(id);
        long[] words = pages[(int)(id >>> PAGE_SHIFT)];
        if( words == null )
            return false;
        int bit = (int)(id & ((1 << PAGE_SHIFT) - 1));
        return (words[bit >>> 6] & (1L << bit)) != 0;
    }
}
