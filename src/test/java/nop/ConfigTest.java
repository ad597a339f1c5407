/*
 * Round-trips values of several types through a Config saved under a temporary work directory and
 * read back by a second instance. It checks the typed getters and their defaults for keys that are
 * missing or cannot be parsed.
 */
package nop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigTest {

    @BeforeClass
    public static void workDir() throws Exception {
        // This runs once before the test, so the relative file name lands in a fresh directory;
        // the file check after save() looks for it under user.dir.
        System.setProperty("user.dir", Files.createTempDirectory("configtest").toString());
    }

    @Test
    public void savedValuesAreReadBackFromTheWorkDir() {
        Config c = new Config("test.props", "Test config");
        c.set("name", "Wanderweg ä");
        c.set("count", 42);
        c.set("big", 1L << 40);
        c.set("flag", "yes");
        c.set("broken", "zwölf");
        c.save();
        assertTrue(new File(System.getProperty("user.dir"), "test.props").isFile());

        Config r = new Config("test.props", "Test config");
        assertEquals("Wanderweg ä", r.get("name"));
        assertEquals(42, r.getInt("count", 0));
        assertEquals(1L << 40, r.getLong("big", 0));
        assertTrue(r.isTrue("flag"));
        assertEquals("def", r.get("absent", "def"));
        // A stored value that is not a number makes getInt return the given default, here 7,
        // rather than failing.
        assertEquals(7, r.getInt("broken", 7));
        assertEquals(-1, r.getInt("absent", -1));
        assertTrue(r.isTrue("absent", true));
    }
}
