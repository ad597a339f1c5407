package nop.ndsc.data;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * The data representation of a bit combination.
 */
public class Bits implements DataObject {

    /** The integer value. Values are bit combinations. */
    public long value;

    /** The definition this is based upon. */
    protected BitsDef bits;

    /**
     * Creates a new Bits instance.
     * @param bits The definition this is based upon.
     */
    public Bits(BitsDef bits) {
        this.bits=bits;
    }

    /**
     * Is this an empty value?
     * @return <code>True</code> if the value is empty.
     */
    public boolean isEmpty() {
        // Any set bit counts, including bits above the definition's size.
        return (value==0);
    }

    /**
     * Set the value.
     * @param val The integer value of the bit combination.
     */
    public void set(long val) {
        value=val;
    }
    /**
     * Set the value.
     * @param bits Another bits instance from which to copy.
     */
    public void set(Bits bits) {
        // Only the numeric value is copied; this instance keeps its own definition.
        value=bits.getID();
    }
    /**
     * Set a single bit.
     * @param index The index of the bit to set.
     */
    public void setBit(int index) {
        // Start from a long 1 so that all 64 bits are reachable; an int 1 would wrap after 32. The
        // shift distance is taken modulo 64, so index 64 addresses bit 0 again.
        long bit=1;
        bit<<=index;
        value|=bit;
    }

    /**
     * Set or clear a single bit.
     * @param index The index of the bit to set or clear.
     * @param value Whether to set or clear the bit.
     */
    public void setBit(int index, boolean value) {

        if (value) {
            setBit(index);
        } else {
            clearBit(index);
        }
    }

    /**
     * Clear a single bit.
     * @param index The index of the bit to clear.
     */
    public void clearBit(int index) {
        long mask=1;
        mask<<=index;
        // After inverting, only the chosen bit is 0, so the AND clears that bit and keeps all
        // others.
        mask=~mask;
        value&=mask;
    }

    /**
     * Retrieve a single bit.
     * @param index The index of the bit to get.
     * @return Whether the bit is set.
     */
    public boolean getBit(int index) {
        long bit=1;
        bit<<=index;
        return (value&bit)!=0;
    }

    /**
     * Copy bits from another bits instance.
     * @param validBits A bit map of indices to copy.
     * @param src The instance from which to copy.
     */
    public void copyBits(long validBits, Bits src) {
        long bit=1;

        // Only indices below the definition's size are copied; bits of validBits above it are
        // ignored. bit always equals 1<<i.
        for (int i=0; i<bits.size(); i++) {

            if ((validBits&bit)!=0) {
                setBit(i, src.getBit(i));
            }

            bit<<=1;
        }
    }

    /**
     * Retrieve a bit index with a bit set.
     * @return The index of a bit that is set.
     */
    public long getFirstIndex() {

        // Returns the lowest set index below the definition's size, or -1 when none is set there,
        // even if higher bits of value are set.
        for (int i=0; i<bits.size(); i++) {

            if (getBit(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Retrieve the value.
     * @return The integer value of the set bits.
     */
    public long getID() {
        return value;
    }

    /**
     * Is the value equal to another integer?
     * @param val The other integer value.
     * @return Whether the values equal each other.
     */
    public boolean equals(int val) {
        return value==val;
    }

    /**
     * Retrieve the set bits.
     * @return The names of all set bits.
     */
    public String get() {
        // Names are joined with ", " in ascending bit order; e.g. value 5 with names A, B, C gives
        // "A, C". The result is "" when no bit is set.
        long bit=1;
        StringBuilder lst=new StringBuilder();

        for (int i=0; i<bits.size(); i++) {

            if ((value&bit)!=0) {

                if (lst.length()>0) {
                    lst.append(", ");
                }

                lst.append(bits.getValue(i));
            }

            bit<<=1;
        }

        return lst.toString();
    }

    /**
     * Convert this bit combination to a boolean array.
     * @return The bit combination as a boolean array.
     */
    public boolean[] toArray() {
        // The array has one entry per defined bit; higher bits of value are dropped.
        boolean arr[]=new boolean[bits.size()];
        long bit=1;

        for (int i=0; i<bits.size(); i++) {
            arr[i]=((value&bit)!=0);
            bit<<=1;
        }

        return arr;
    }

    /**
     * Clone this instance.
     * @return The cloned instance.
     * @throw CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy; the clone shares the BitsDef.
        return super.clone();
    }

    /**
     * Retrieve this bit map as a list for GUI components.
     * @return A list model for use with a JList or similar.
     */
    public ListModel getListModel() {
        // The model lists every defined name, not just the set ones.
        DefaultListModel model=new DefaultListModel();

        for (int i=0; i<bits.size(); i++) {
            model.addElement(bits.getValue(i));
        }

        return model;
    }

    /**
     * Print the information.
     * @return The retrieved value.
     */
    public String toString() {
        return get();
    }

    /**
     * Retrieve the definition this is based upon.
     * @return The definition.
     */
    public BitsDef getDefinition() {
        return bits;
    }

    /**
     * Remove the bit combination from another one.
     * @param delta The combination to remove.
     */
    public void remove(long delta) {
        // Clears every bit set in delta; e.g. value 7 and delta 2 give 5. Bits of delta that are
        // already clear change nothing.
        value&=(~delta);
    }
}
