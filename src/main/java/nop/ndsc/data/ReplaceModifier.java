package nop.ndsc.data;

import nop.Log;
import nop.ndsc.Record;
import nop.ndsc.table.FieldBase;

/**
 * A modifier for replacing a value in a single field.
 */
public class ReplaceModifier extends RecordModifierAdapter {

    /** The field to modify. */
    private FieldBase field;

    /** The value to set. */
    private Object value;

    /**
     * Creates a new ReplaceModifier.
     * @param inField The field to modify.
     * @param val The value to set.
     */
    public ReplaceModifier(FieldBase inField, Object val) {
        field=inField;
        value=val;
    }

    /**
     * Modify this field.
     * @param rec The record to modify.
     * @return <code>rec</code> or <code>null</code> in case of an error.
     */
    public Record apply(Record rec) {

        try {
            // The record is changed in place, with no copy. A failure is logged to file and gives
            // null.
            field.setValue(rec, value);
            return rec;
        } catch (Exception ex) {
            Log.fileLog("replacing "+field.getViewName(), ex);
            return null;
        }
    }
}
