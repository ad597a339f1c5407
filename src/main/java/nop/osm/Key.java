package nop.osm;

/**
 * A mutable long key for hash maps (reusable for look-ups).
 */
public class Key {

    private long value;

    public Key(long value) {
        this.value = value;
    }

    public Key setValue(long value) {
        this.value = value;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Key && ((Key)obj).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
