/*
 * Compares a long field with a fixed value using EQUAL, NOT_EQUAL, GREATER or LESS. For
 * FieldObject fields, subclasses included, the compared number is the id of the referenced
 * DataObject; for any other field the primitive long is read directly.
 */
package nop.ndsc.view;

import nop.ndsc.ConditionComboBox;
import nop.ndsc.Record;
import nop.ndsc.data.DataObject;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldObject;

public class ConditionNumeric extends Condition {

    private long value;
    private boolean object;

    public ConditionNumeric(FieldBase field, int cond, long val) {
        if (cond < EQUAL || cond > LESS) {
            throw new IllegalArgumentException("illegal filter condition");
        }
        accessor = field.getAccessor();
        condition = cond;
        value = val;
        // Decided once here, so that matches, compareTo and describe all read the field the same
        // way.
        object = (field instanceof FieldObject);
    }

    @Override
    public boolean matches(Record rec) throws IllegalAccessException {
        long data;
        if (object) {
            data = ((DataObject) accessor.get(rec)).getID();
        } else {
            data = accessor.getLong(rec);
        }
        switch (condition) {
            case EQUAL:
                return data == value;
            case NOT_EQUAL:
                return data != value;
            case GREATER:
                // Bounds are inclusive: value 10 matches data 10 under both GREATER and LESS.
                return data >= value;
            case LESS:
                return data <= value;
        }
        return false;
    }

    @Override
    public int compareTo(Record rec) throws IllegalAccessException {
        long data;
        if (object) {
            data = ((DataObject) accessor.get(rec)).getID();
        } else {
            data = accessor.getLong(rec);
        }
        // Positive when the fixed value is larger: value 7 with data 5 gives 2.
        return (int) (value - data);
    }

    @Override
    public String[] getInfo() {
        return fillCondition(new String[]{"N", null, null, Long.toString(value)});
    }

    @Override
    public void describe(StringBuilder desc, FieldBase field, Record rec) throws IllegalAccessException {
        desc.append(ConditionComboBox.VALUES[condition]);
        desc.append(" ");
        if (object) {
            // For object fields the id is written into the scratch record, so the field renders
            // the referenced object rather than a bare number.
            field.setValue(rec, value);
            desc.append(field.renderValue(rec));
        } else {
            desc.append(value);
        }
    }
}
