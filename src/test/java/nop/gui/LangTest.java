/*
 * Checks that Lang.translate fills ${n} placeholders from its arguments in both the short and the
 * long call form, and that a null argument array returns the default text unchanged.
 */
package nop.gui;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class LangTest {

    @BeforeClass
    public static void workDir() throws Exception {
        System.setProperty("user.dir", Files.createTempDirectory("langtest").toString());
    }

    @Test
    public void shortFormFillsArguments() {
        assertEquals("Lade Tabelle Regionen",
            Lang.translate("ndsc", "Table.loading", "Lade Tabelle ${1}", "Regionen"));
    }

    @Test
    public void longFormFillsArgumentsByNumber() {
        // ${1} is the first array element, so ${2}/${1} with 120 and 3 gives 3/120.
        assertEquals("3/120 Einträge ", Lang.translate("ndsc", "ViewTableModel", "rowCountSelected",
            "${2}/${1} Einträge ", new String[] { "120", "3" }));
        assertEquals("Länge von", Lang.translate(null, "Region", "lonMin", "Länge von", null));
    }
}
