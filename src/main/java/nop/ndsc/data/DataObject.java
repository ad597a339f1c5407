package nop.ndsc.data;

/**
 * The basic data for a single record field.
 */
public interface DataObject extends Cloneable {

    /**
     * Retrieve the data value.
     * @result The data value. The value is presented as a String and not
     * localized.
     */
    public String get();

    /**
     * Set a value.
     * @param val The value to set. The value must be valid for the field this
     * instance is used in. No trimming or validation takes place. To set a
     * value that is displayed to the user, use the corresponding field
     * input method.
     */
    public void set(long val);

    /**
     * Retrieve the field's ID.
     * @return The ID.
     */
    public long getID();

    /**
     * Indicate whether the data value is empty. If the result is true,
     * no data has been stored in the field.
     * @result <code>True</code> if no data is in this instance.
     */
    public boolean isEmpty();

    /**
     * Create a copy of this instance.
     * @return The cloned instance.
     * @throw CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException;
}
