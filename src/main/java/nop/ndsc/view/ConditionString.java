/*
 * Compares a string field with a fixed non-empty term, optionally ignoring case. The six codes
 * cover equality, ordering and substring tests. For the first four codes the field text is first
 * cut to the term's length, so those tests act on prefixes.
 */
package nop.ndsc.view;

import nop.ndsc.ConditionComboBox;
import nop.ndsc.Record;
import nop.ndsc.table.FieldBase;

public class ConditionString extends Condition {

    private String value;
    private boolean ignoreCase;

    public ConditionString(FieldBase field, int cond, String val, boolean noCase) {
        if (cond < EQUAL || cond > CONTAINS_NOT) {
            throw new IllegalArgumentException("illegal filter condition");
        }
        if (val.length() < 1) {
            throw new IllegalArgumentException("empty filter term");
        }
        accessor = field.getAccessor();
        condition = cond;
        ignoreCase = noCase;
        // With ignoreCase the term is upper-cased once here, and the CONTAINS tests upper-case the
        // field text to match it.
        if (ignoreCase) {
            value = val.toUpperCase();
        } else {
            value = val;
        }
    }

    @Override
    public boolean matches(Record rec) throws IllegalAccessException {
        String data = (String) accessor.get(rec);
        // Cutting the field text to the term's length turns EQUAL into a prefix test: the term
        // "Mei" matches "Meier". GREATER and LESS then compare that same prefix.
        if (condition < CONTAINS && data.length() > value.length()) {
            // assure max value length compare
            data = data.substring(0, value.length());
        }
        if (ignoreCase) {
            switch (condition) {
                case EQUAL: return value.equalsIgnoreCase(data);
                case NOT_EQUAL: return !value.equalsIgnoreCase(data);
                // GREATER holds when the field text sorts at or after the term; LESS holds when it
                // sorts at or before it.
                case GREATER: return value.compareToIgnoreCase(data) <= 0;
                case LESS: return value.compareToIgnoreCase(data) >= 0;
                case CONTAINS: return data.toUpperCase().indexOf(value) >= 0;
                case CONTAINS_NOT: return data.toUpperCase().indexOf(value) < 0;
            }
        } else {
            switch (condition) {
                case EQUAL: return value.equals(data);
                case NOT_EQUAL: return !value.equals(data);
                case GREATER: return value.compareTo(data) <= 0;
                case LESS: return value.compareTo(data) >= 0;
                case CONTAINS: return data.indexOf(value) >= 0;
                case CONTAINS_NOT: return data.indexOf(value) < 0;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Record rec) throws IllegalAccessException {
        // Compares the stored term, upper-cased if ignoreCase is set, against the full field text,
        // without the prefix cut that matches uses.
        return value.compareTo((String) accessor.get(rec));
    }

    @Override
    public String[] getInfo() {
        // Commas in the term become spaces in the exported value, and slot 4 records the case flag
        // as T or F.
        return fillCondition(new String[]{"S", null, null, value.replace(',',' '), ignoreCase ? "T" : "F"});
    }

    @Override
    public void describe(StringBuilder desc, FieldBase field, Record rec) {
        desc.append(ConditionComboBox.VALUES[condition]);
        desc.append(" \"");
        desc.append(value);
        desc.append("\"");
        if (ignoreCase) {
            desc.append(" (groß/klein ignoriert)");
        }
    }
}
