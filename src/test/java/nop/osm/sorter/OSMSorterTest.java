package nop.osm.sorter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.NDSC;
import nop.osm.OSMElement;
import nop.osm.OSMInputFile;

public class OSMSorterTest {
    private static final String HEADER = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n";
    private static File work;

    @BeforeClass
    public static void setUp() throws Exception {
        work = Files.createTempDirectory("sortertest").toFile().getCanonicalFile();
        // Files resolved against user.dir then land in the temp folder.
        System.setProperty("user.dir", work.getPath());
        NDSC.batchMode = true;
    }

    private static String file(String name, String content) throws Exception {
        File file = new File(work, name);
        Files.write(file.toPath(), (HEADER + content).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String node(long id) {
        return "<node id='" + id + "' lat='0.1' lon='0.1'/>\n";
    }

    @Test
    public void tilesSharingTheirFirstNodeAreSortedByType() throws Exception {
        // Both tiles start with node 1, so their first node cannot order them; the expected list
        // keeps each tile's nodes in file order and puts all ways after all nodes.
        ArrayList<String> files = new ArrayList<String>(Arrays.asList(
                file("a.osm", node(1) + node(2) + "<way id='10'><nd ref='1'/><nd ref='2'/></way>\n</osm>\n"),
                file("b.osm", node(1) + node(3) + "<way id='11'><nd ref='1'/><nd ref='3'/></way>\n</osm>\n")));
        File dest = new File(work, "sorted.osm");
        assertTrue(new OSMSorter(files).sortTo(dest));

        ArrayList<String> ids = new ArrayList<String>();
        OSMInputFile in = new OSMInputFile(dest);
        for (OSMElement e = in.getNext(); e != null; e = in.getNext())
            ids.add("nwr".charAt(e.getType()) + Long.toString(e.getId()));
        in.close();
        assertEquals(Arrays.asList("n1", "n2", "n1", "n3", "w10", "w11"), ids);
    }

    @Test
    public void aFileThatCannotBeReadFailsTheSort() throws Exception {
        // cut.osm ends after its nodes, without ways or the closing tag, so it cannot be read;
        // sortTo must return false although whole.osm is readable.
        ArrayList<String> files = new ArrayList<String>(Arrays.asList(
                file("whole.osm", node(1) + "<way id='10'><nd ref='1'/></way>\n</osm>\n"),
                file("cut.osm", node(2) + node(3))));
        assertFalse(new OSMSorter(files).sortTo(new File(work, "partial.osm")));
    }
}
