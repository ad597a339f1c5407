/*
 * Compares a primitive double field with a fixed value using EQUAL, NOT_EQUAL, GREATER or LESS;
 * the constructor rejects the CONTAINS codes.
 */
package nop.ndsc.view;

import nop.ndsc.ConditionComboBox;
import nop.ndsc.Record;
import nop.ndsc.table.FieldBase;

public class ConditionDouble extends Condition {

    private double value;

    public ConditionDouble(FieldBase field, int cond, double val) {
        if (cond < EQUAL || cond > LESS) {
            throw new IllegalArgumentException("illegal filter condition");
        }
        accessor = field.getAccessor();
        condition = cond;
        value = val;
    }

    @Override
    public boolean matches(Record rec) throws IllegalAccessException {
        double data = accessor.getDouble(rec);
        switch (condition) {
            case EQUAL:
                return data == value;
            case NOT_EQUAL:
                return data != value;
            case GREATER:
                // GREATER and LESS both include equality: with value 2.5, a field holding 2.5
                // matches either one.
                return data >= value;
            case LESS:
                return data <= value;
        }
        return false;
    }

    @Override
    public int compareTo(Record rec) throws IllegalAccessException {
        double data = accessor.getDouble(rec);
        // Double.compare(value, data) is positive when the fixed value is larger; for example,
        // value 3.0 and data 1.0 give 1.
        return Double.compare(value, data);
    }

    @Override
    public String[] getInfo() {
        return fillCondition(new String[]{"D", null, null, Double.toString(value)});
    }

    @Override
    public void describe(StringBuilder desc, FieldBase field, Record rec) throws IllegalAccessException {
        // Appends the display text taken from ConditionComboBox.VALUES, indexed by the condition
        // code, then the raw number.
        desc.append(ConditionComboBox.VALUES[condition]);
        desc.append(" ");
        desc.append(value);
    }

}
