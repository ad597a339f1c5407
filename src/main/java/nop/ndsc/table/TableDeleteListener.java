/*
 * Cascades the deletion of a referenced target: when told that a target id was removed, each
 * record of the table whose reference field holds that id is deleted through the table's access
 * view. Copying a target needs no action here.
 */
package nop.ndsc.table;

import nop.Log;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.data.RecordModifierAdapter;

/**
 * Reagiert, wenn ein referenziertes Target gelöscht wird.
 * Es werden daraufhin die referenzierenden Datensätze
 * gelöscht.
 */
public class TableDeleteListener implements ReferenceListener {

    protected Table table;
    protected FieldBase field;

    public TableDeleteListener(Table tab, FieldBase fc) {
        table = tab;
        field = fc;
    }

    @Override
    public void targetRemoved(final long id) {
        table.getAccessView().apply(new RecordModifierAdapter() {

            @Override
            public Record apply(Record rec) {
                try {
                    // The field value is unboxed from Long, so the field must hold a non-null
                    // Long. A failed read is caught here, logged with the field's view name and
                    // the id, and leaves this record undeleted.
                    long linkedID = (Long) field.getValue(rec);
                    if (linkedID == id) {
                        rec.delete();
                    }
                } catch (IllegalAccessException ex) {
                    Log.log("in TableDeleteListener deleting references of "
                            + field.getViewName() + " to " + id, ex);
                }
                return null;
            }
        });
    }

    @Override
    public void targetCopied(long id, long copyID) {
        // do nothing...
    }

}
