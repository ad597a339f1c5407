/*
 * Checks that ConditionDouble.compareTo orders values less than one apart. A condition value above
 * the record's 49.5 gives a positive result, one below gives a negative result, and an equal value
 * gives zero.
 */
package nop.ndsc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nop.ndsc.Record;
import nop.ndsc.table.FieldDouble;

public class ConditionDoubleTest {

    /** record with a double field */
    public static class Point extends Record {
        public double lat;

        public void define() {
        }
    }

    @Test
    public void valuesLessThanOneApartAreOrdered() throws Exception {
        Point p = new Point();
        FieldDouble field = new FieldDouble("lat", "Breite");
        // The field is linked to p before lat is set, and compareTo then reads the value from p.
        field.linkTo(p);
        p.lat = 49.5;
        assertTrue(new ConditionDouble(field, Condition.EQUAL, 49.9).compareTo(p) > 0);
        assertTrue(new ConditionDouble(field, Condition.EQUAL, 49.1).compareTo(p) < 0);
        assertEquals(0, new ConditionDouble(field, Condition.EQUAL, 49.5).compareTo(p));
    }
}
