package nop.ndsc.data;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The definition of a string selection input field.
 */
public class ChoiceDef {

    /** The choice values. */
    public SortedMap<Long, String> choices;

    /** Alternative values. */
    private String mappings[];

    /**
     * Creates a new ChoiceDef instance.
     * @param values The selection values to use.
     */
    public ChoiceDef(String values[]) {
        // Ids are the array positions 0..n-1, kept in ascending order by the TreeMap.
        choices=new TreeMap();

        for (int i=0; i<values.length; i++) {
            choices.put(new Long(i), values[i]);
        }

        mappings=null;
    }

    /**
     * Creates a new ChoiceDef instance with related values.
     * @param names The selection names.
     * @param values The values for the selections's names.
     */
    public ChoiceDef(String names[], String values[]) {
        // Mapped values are indexed by the same ids; their length is not checked against names.
        this(names);

        mappings=values;
    }

    /**
     * Creates a new ChoiceDef instance. This allows to pass in an already
     * prepared list of choices.
     * @param choiceList The list of choices.
     */
    public ChoiceDef(SortedMap<Long, String> choiceList) {
        // The map is used as given. No mapped values exist, so getValue throws.
        choices=choiceList;

        mappings=null;
    }

    /**
     * Retrieve the mapped value for one of the choices.
     * @param value The index of the wanted value.
     * @return The defined mapped value.
     */
    public String getValue(long value) {

        if (mappings==null) {
            throw new IllegalStateException(
                      "Choice definition with values required.");
        }

        // The id is cast to int and used as an array index, so mapped values line up only with the
        // ids 0..n-1 from the array constructors.
        return mappings[(int)value];
    }

    /**
     * Retrieve the size of this choice.
     * @return The number of choice values.
     */
    public int size() {
        return choices.size();
    }
}
