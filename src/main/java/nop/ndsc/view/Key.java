package nop.ndsc.view;

/**
 * Mutable record id key for the id-based content and lookup maps.
 * Keys sort in ascending numeric order of their id.
 */
public class Key implements Comparable<Key> {

    /** key value returned for names that are no record id */
    public static final long INVALID = -1L;

    private long value;

    /**
     * @param id record id
     */
    public Key(long id) {
        value = id;
    }

    /**
     * create key from a record id string (as written by formatInt, leading zeros allowed).
     * Names that are no number give the key {@link #INVALID}, which matches no record.
     *
     * @param id decimal record id
     */
    public Key(String id) {
        try {
            value = Long.parseLong(id);
        } catch (NumberFormatException ex) {
            value = INVALID;
        }
    }

    /**
     * @param id new record id
     * @return this key for chained lookups
     */
    public Key setValue(long id) {
        value = id;
        return this;
    }

    @Override
    public int compareTo(Key other) {
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
