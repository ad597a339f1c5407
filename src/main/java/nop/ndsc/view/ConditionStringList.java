/*
 * Matches records whose string field contains any of several terms as a substring, optionally
 * ignoring case. It cannot be ordered or exported, so compareTo throws and getInfo returns null.
 */
package nop.ndsc.view;

import nop.ndsc.Record;
import nop.ndsc.table.FieldBase;

public class ConditionStringList extends Condition {

    private String[] values;
    private boolean ignoreCase;

    public ConditionStringList(FieldBase field, String[] val, boolean noCase) {
        if (val == null || val.length < 1) {
            throw new IllegalArgumentException("empty filter term");
        }
        accessor = field.getAccessor();
        values = new String[val.length];
        ignoreCase = noCase;
        for (int i = 0; i < val.length; i++) {
            if (ignoreCase) {
                // With case folding, the terms are lower-cased once here and the field text is
                // lower-cased in matches, so both sides compare in lower case.
                values[i] = val[i].toLowerCase();
            } else {
                values[i] = val[i];
            }
        }
    }

    @Override
    public boolean matches(Record rec) throws IllegalAccessException {
        String data = (String) accessor.get(rec);
        if (ignoreCase) {
            data = data.toLowerCase();
        }
        for (int i = 0; i < values.length; i++) {
            // Empty terms are skipped, because every text contains the empty string and each
            // record would match.
            if (values[i].length() == 0) {
                continue;
            }
            if (data.contains(values[i])) {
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
        // Reports only how many terms there are, not the terms themselves.
        desc.append(values.length);
        desc.append(" Clipboardelemente");
        if (ignoreCase) {
            desc.append(" (groß/klein ignoriert)");
        }
    }
}
