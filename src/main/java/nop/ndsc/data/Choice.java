package nop.ndsc.data;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * Encodes a selection from a list of different strings.
 */
public class Choice implements DataObject {

    /** The integer value. */
    public long value;

    /** The definition this is based upon. */
    protected ChoiceDef choice;

    /**
     * Creates a new Choice instance. The first value will be selected.
     * @param def The definition of choice values.
     */
    public Choice(ChoiceDef def) {
        // The first key of the sorted map is the smallest id. An empty definition makes firstKey
        // throw NoSuchElementException.
        this(def, def.choices.firstKey());
    }

    /**
     * Creates a new Choice instance.
     * @param def The definition of choice values.
     * @param val The integer value to use.
     */
    public Choice(ChoiceDef def, long val) {
        choice=def;
        set(val);
    }

    /**
     * Creates a new Choice instance.
     * @param def The definition of choice values.
     * @param val The descriptive value to use.
     */
    public Choice(ChoiceDef def, String val) {
        choice=def;
        set(val);
    }

    /**
     * Is the current value empty?
     * @return <code>True</code> if this is an empty choice.
     */
    public boolean isEmpty() {
        // Ids of 0 and below count as empty. With the array constructors of ChoiceDef, ids start
        // at 0, so the first choice reads as empty.
        return value<=0;
    }

    /**
     * Set the value using a string value. The value is checked against the
     * definitions.
     * @param val The value to set.
     */
    public void set(String val) {
        // Linear search by text in ascending id order, so the smallest id wins when texts repeat.
        // value is left unchanged when nothing matches.
        for (Long key : choice.choices.keySet()) {

            if (val.equals(choice.choices.get(key))) {
                value=key;
                return;
            }
        }

        throw new IllegalArgumentException("illegal choice value "+val);
    }

    /**
     * Set the value using an integer value. The value is checked against the
     * definitions.
     * @param val The value to set.
     */
    public void set(long val) {

        // A rejected id leaves value unchanged.
        if (choice.choices.containsKey(new Long(val))) {
            value=val;
        } else {
            throw new IllegalArgumentException("illegal choice value "+val);
        }
    }

    /**
     * Set the value using another Choice instance. This method ensures both
     * choice instances are of the same type.
     * @param obj The instance of the used value.
     */
    public void set(Choice obj) {

        // Only the definition classes are compared, not the instances. set(long) then checks the
        // id against this instance's own definition.
        if (choice.getClass()==obj.choice.getClass()) {
            set(obj.getID());
        } else {
            throw new IllegalArgumentException("incompatible choice types");
        }
    }

    /**
     * Retrieve the integer value.
     * @return The integer value.
     */
    public long getID() {
        return value;
    }

    /**
     * Is the current value equal to an integer one?
     * @param val The value to use for comparison.
     * @return <code>True</code> if both values are equal.
     */
    public boolean equals(int val) {
        return value==val;
    }

    /**
     * Is the current value equal to another one?
     * @param val The value to use for comparison.
     * @return <code>True</code> if both descriptive values are equal.
     */
    public boolean equals(String val) {
        // val must not be null. This is false when the current id has no text.
        return val.equals(get());
    }

    /**
     * Retrieve the descriptive string for the current value.
     * @return The descriptive text for the current value.
     */
    public String get() {
        // Null when value is not a key of the map, for example after a direct write to the public
        // field.
        return choice.choices.get(new Long(value));
    }

    /**
     * Retrieve the mapped value for the current value.
     * @return The mapped value. The definition must provide mapped values.
     */
    public String getValue() {
        // The id itself is used as the index into the mapped values.
        return choice.getValue(value);
    }

    /**
     * Create a copy of this instance.
     * @return The cloned instance.
     * @throw CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy; the clone shares the ChoiceDef.
        return super.clone();
    }

    /**
     * Retrieve the data structure for a GUI.
     * @return A data model for use with GUI components e.g. a combo box.
     */
    public ComboBoxModel getComboBoxModel() {
        // The texts appear in ascending id order. A list index equals the id only when the ids run
        // 0..n-1.
        return new DefaultComboBoxModel(choice.choices.values().toArray());
    }

    /**
     * Print this instance's value.
     * @return The printable descritive text and the id.
     */
    public String toString() {
        // E.g. "Red (ID: 2)".
        return get()+" (ID: "+getID()+")";
    }

    /**
     * Retrieve the definition object.
     * @return The used definition of the choices.
     */
    public ChoiceDef getDefinition() {
        return choice;
    }
}
