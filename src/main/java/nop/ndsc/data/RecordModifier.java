package nop.ndsc.data;

import nop.ndsc.Record;

/**
 * An interface for modifying a record.
 */
public interface RecordModifier<T extends Record> {

    /**
     * Modify a record.
     * @param rec The record instance to modify.
     * @return The changed record.
     */
    public T apply(T rec);

    /**
     * Is the new record to be saved without modification?
     * @return <code>True</code> if the original should be saved without
     * changes.
     */
    public boolean isReadOnly();
}
