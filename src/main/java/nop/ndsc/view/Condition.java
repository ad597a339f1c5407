/*
 * Base of the filter conditions. Each one holds a reflective field accessor and one of the
 * condition codes below, tests and orders records, and exports itself as a string array.
 */
package nop.ndsc.view;

import java.lang.reflect.Field;

import nop.ndsc.Record;
import nop.ndsc.table.FieldBase;

public abstract class Condition {

    protected int condition;
    protected Field accessor;
    public static final int EQUAL = 0,
            NOT_EQUAL = 1,
            GREATER = 2,
            LESS = 3,
            CONTAINS = 4,
            CONTAINS_NOT = 5;

    public abstract boolean matches(Record rec) throws IllegalAccessException;

    public abstract int compareTo(Record rec) throws IllegalAccessException;

    public abstract String[] getInfo();

    /**
     * Fills slot 1 with the accessed field's name and slot 2 with the condition code; subclasses
     * supply slot 0 and the value slots.
     */
    protected String[] fillCondition(String[] parts) {
        parts[1] = accessor.getName();
        parts[2] = Integer.toString(condition);
        return parts;
    }

    public abstract void describe(StringBuilder desc, FieldBase field, Record rec) throws IllegalAccessException;
}
