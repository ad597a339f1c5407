/*
 * Tests that Zip stores each file under its bare name and that UnZip lists them in the input
 * order. The stored bytes are checked with java.util.zip.ZipFile. A path that does not exist must
 * list as an empty array.
 */
package nop.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ZipTest {

    @Test
    public void compressedFilesAreListedUnderTheirPlainNames() throws Exception {
        File dir = Files.createTempDirectory("ziptest").toFile();
        File sub = new File(dir, "sub");
        sub.mkdir();
        File a = new File(dir, "a.img");
        File b = new File(sub, "b.typ");
        Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        File target = new File(dir, "out.zip");

        // sub/b.typ must be stored as b.typ, without its folder.
        new Zip(new File[] { a, b }).compress(target);

        ArchiveEntry[] list = new UnZip(target).list();
        assertEquals(2, list.length);
        assertEquals("a.img", list[0].getName());
        assertEquals("b.typ", list[1].getName());
        try (ZipFile zip = new ZipFile(target)) {
            assertArrayEquals("second".getBytes(StandardCharsets.UTF_8),
                    zip.getInputStream(zip.getEntry("b.typ")).readAllBytes());
        }
    }

    @Test
    public void missingArchiveListsNothing() {
        // A nonexistent archive gives an empty list, not an exception.
        assertEquals(0, new UnZip(new File("/nonexistent/none.zip")).list().length);
    }
}
