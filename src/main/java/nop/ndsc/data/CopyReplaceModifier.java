package nop.ndsc.data;

import nop.Log;
import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.table.FieldBase;

/**
 * A modifier for replacing a value in a single field before being copied.
 */
public class CopyReplaceModifier extends RecordModifierAdapter {

    /** The field to modify. */
    private FieldBase field;

    /** The value to set. */
    private Object value;

    /**
     * Creates a new CopyReplaceModifier.
     * @param inField The field to modify.
     * @param val The value to set.
     * @param editView The view this is used with.
     */
    public CopyReplaceModifier(FieldBase inField, Object val, View editView) {
        // editView is not stored.
        field=inField;
        value=val;
    }

    /**
     * Modify this field.
     * @param rec The record to modify.
     * @return A modified copy of <code>rec</code> or <code>null</code> in
     * case of an error.
     */
    public Record apply(Record rec) {

        // Any failure, including one in copy(), is logged and gives null; the record passed in is
        // never written.
        try {
            rec=rec.copy(); // might change the original otherwise
            field.setValue(rec, value);
            return rec;
        } catch (Exception ex) {
            Log.log("replacing "+field.getViewName(), ex);
            return null;
        }
    }
}
