package nop.ndsc.data;

import nop.ndsc.Record;

/**
 * A base class for modifiers.
 *
 * @param <T> The type of record this is used for.
 */
public abstract class RecordModifierAdapter<T extends Record> implements RecordModifier<T> {

    /** Is the new record to be saved unchanged? */
    private boolean readOnly;

    /**
     * Creates a new RecordModifierAdapter that modifies.
     */
    protected RecordModifierAdapter() {
        // By default the record is modified. The flag is fixed at construction.
        readOnly=false;
    }

    /**
     * Creates a new RecordModifierAdapter.
     * @param readOnly Whether the record is to be kept unmodified.
     */
    protected RecordModifierAdapter(boolean readOnly) {
        this.readOnly=readOnly;
    }

    /**
     * Is the original to be saved unchanged?
     * @return Whether the original will be kept unmodified.
     */
    public boolean isReadOnly() {
        return readOnly;
    }
}
