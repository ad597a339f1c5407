/*
 * Matches records whose boolean field equals a fixed value; the condition is always EQUAL.
 */
package nop.ndsc.view;

import nop.ndsc.Record;
import nop.ndsc.table.FieldBase;

public class ConditionBoolean extends Condition {

    private boolean value;

    public ConditionBoolean(FieldBase field, boolean val) {
        accessor = field.getAccessor();
        condition = EQUAL;
        value = val;
    }

    @Override
    public boolean matches(Record rec) throws IllegalAccessException {
        return accessor.getBoolean(rec) == value;
    }

    @Override
    public int compareTo(Record rec) throws IllegalAccessException {
        // Returns 0 on a match. Otherwise it returns -1 when the wanted value is true and the
        // record holds false, and 1 in the opposite case.
        if (matches(rec)) {
            return 0;
        }
        return value ? -1 : 1;
    }

    @Override
    public String[] getInfo() {
        return fillCondition(new String[]{"B", null, null, value ? "T" : "F"});
    }

    @Override
    public void describe(StringBuilder desc, FieldBase field, Record rec) {
        if (value) {
            desc.append(" ist TRUE");
        } else {
            desc.append(" ist FALSE");
        }
    }
}
