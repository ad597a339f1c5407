/*
 * Checks that LDate.set rejects a day beyond the month's length, including 29 February in a year
 * that is not a leap year. A valid date is kept as the number yyyymmdd, so 29.02.2024 becomes
 * 20240229.
 */
package nop.ndsc.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LDateTest {

    @Test
    public void dayBeyondTheMonthIsRejected() {
        LDate date = new LDate();
        for (String s : new String[] { "30.02.2023", "29.02.2023", "31.04.2024" }) {
            try {
                date.set(s);
                fail(s + " accepted as " + date.getID());
            } catch (IllegalArgumentException expected) {
            }
        }
        date.set("29.02.2024");
        assertEquals(20240229, date.getID());
    }
}
