/*
 * Matches records whose long field equals any entry of a non-empty list of numbers. It supports
 * neither ordering nor export, so compareTo throws and getInfo returns null.
 */
package nop.ndsc.view;

import nop.ndsc.Record;
import nop.ndsc.table.FieldBase;

public class ConditionNumberList extends Condition {

    private long[] values;

    public ConditionNumberList(FieldBase field, long[] val) {
        if (val == null || val.length < 1) {
            throw new IllegalArgumentException("empty filter term");
        }
        accessor = field.getAccessor();
        values = val;
    }

    @Override
    public boolean matches(Record rec) throws IllegalAccessException {
        // The field value is unboxed from Long. Entries are checked in order, and the first equal
        // one ends the loop.
        long data = (Long) accessor.get(rec);
        for (long value : values) {
            if (data == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Record rec) throws IllegalAccessException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getInfo() {
        return null;
    }

    @Override
    public void describe(StringBuilder desc, FieldBase field, Record rec) {
        desc.append(values.length);
        desc.append(" Clipboardelemente");
    }

}
