/*
 * Filters a bit-set field, read as the id of the DataObject it holds, against a fixed mask. It
 * tests for exact equality, inequality, or whether all or none of the mask's bits are set.
 */
package nop.ndsc.view;

import nop.ndsc.ConditionComboBox;
import nop.ndsc.Record;
import nop.ndsc.data.DataObject;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldBits;

public class ConditionBits extends Condition {

    private long value;

    public ConditionBits(FieldBase field, int cond, long val) {
        // Rejects GREATER and LESS. The field's class must be exactly FieldBits, so subclasses of
        // it are refused as well.
        if (cond > NOT_EQUAL && cond < CONTAINS) {
            throw new IllegalArgumentException("illegal filter condition");
        }
        if (!field.getClass().equals(FieldBits.class)) {
            throw new IllegalArgumentException("illegal filter. Not a bit field.");
        }
        accessor = field.getAccessor();
        condition = cond;
        value = val;
    }

    @Override
    public boolean matches(Record rec) throws IllegalAccessException {
        long data = ((DataObject) accessor.get(rec)).getID();
        switch (condition) {
            case EQUAL:
                return data == value;
            case NOT_EQUAL:
                return data != value;
            case CONTAINS:
                // All mask bits must be set: data 0b1011 with mask 0b0011 gives 0b0011, which is a
                // match. CONTAINS_NOT needs the AND to be zero.
                return (data & value) == value;
            case CONTAINS_NOT:
                return (data & value) == 0L;
        }
        return false;
    }

    @Override
    public int compareTo(Record rec) throws IllegalAccessException {
        long data = ((DataObject) accessor.get(rec)).getID();
        return (int) (value - data);
    }

    @Override
    public String[] getInfo() {
        return fillCondition(new String[]{"F", null, null, Long.toString(value)});
    }

    @Override
    public void describe(StringBuilder desc, FieldBase field, Record rec) throws IllegalAccessException {
        desc.append(ConditionComboBox.VALUES[condition]);
        desc.append(" ");
        // Writes the mask into the given record so the field can render it in its own display
        // form; the record is changed by this.
        field.setValue(rec, value);
        desc.append(field.renderValue(rec));
    }

}
