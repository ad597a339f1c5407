/*
 * Tests that OSMSplitter divides one OSM XML file into longitude segments, taking node positions
 * from a NodeIndex. setUp points user.dir at a temporary folder, sets the config and creates the
 * intermediate folder once before the test. The test writes the data and the index, reopens the
 * index, splits, and reads each segment file back with read. read fails on a duplicate id and on a
 * way whose node has not appeared before it.
 */
package nop.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import nop.Config;
import nop.ndsc.NDSC;
import nop.osm.nodeindex.NodeIndex;
import nop.osmc.Dir;

public class OSMSplitterTest {
    private static File work;

    @BeforeClass
    public static void setUp() throws Exception {
        work = Files.createTempDirectory("splittertest").toFile().getCanonicalFile();
        System.setProperty("user.dir", work.getPath());
        NDSC.config = new Config("ndsc.props", "test");
        Dir.getIntermediateFile("").mkdirs();
    }

    /**
     * Each segment covers latitudes 0 to 1; the west and east segments used below meet at
     * longitude 0.5.
     */
    private static Segment segment(String name, double lonMin, double lonMax) {
        Segment s = new Segment();
        s.name = name;
        s.lonMin = lonMin;
        s.lonMax = lonMax;
        s.latMin = 0;
        s.latMax = 1;
        return s;
    }

    /** Reads a segment file: the ids as "n1", "w10"..., checking that each way's nodes come before it. */
    private static TreeSet<String> read(File file) throws Exception {
        TreeSet<String> ids = new TreeSet<String>();
        HashSet<Long> nodes = new HashSet<Long>();
        OSMInputFile in = new OSMInputFile(file);
        for (OSMElement e = in.getNext(); e != null; e = in.getNext()) {
            // getType 0, 1 or 2 picks n, w or r, so way 10 becomes w10.
            String id = "nwr".charAt(e.getType()) + Long.toString(e.getId());
            // TreeSet.add returns false for a duplicate id.
            assertTrue("duplicate " + id + " in " + file.getName(), ids.add(id));
            if (e.isType(0))
                nodes.add(e.getId());
            if (e.isType(1))
                for (Long ref : ((OSMWay) e).getNodes())
                    assertTrue("node " + ref + " after way " + id, nodes.contains(ref));
        }
        in.close();
        return ids;
    }

    @Test
    public void elementsGoToTheSegmentsTheyTouchWithAllTheirNodes() throws Exception {
        // node 5 is only in the index (removed from the data), 21000000500 is a generated node
        double[][] index = {{1, 0.2, 0.2}, {2, 0.2, 0.4}, {3, 0.2, 0.6}, {4, 0.8, 0.8}, {5, 0.3, 0.3}}; // id, lat, lon
        String data = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
                + "<node id='1' lat='0.2' lon='0.2'><tag k='amenity' v='pub'/></node>\n"
                + "<node id='2' lat='0.2' lon='0.4'/>\n<node id='3' lat='0.2' lon='0.6'/>\n"
                + "<node id='4' lat='0.8' lon='0.8'/>\n"
                + "<way id='10'><nd ref='2'/><nd ref='3'/></way>\n"
                + "<node id='21000000500' lat='0.1' lon='0.7'><tag k='name' v='x'/></node>\n"
                + "<way id='11'><nd ref='4'/><nd ref='3'/></way>\n"
                + "<way id='12'><nd ref='1'/><nd ref='5'/></way>\n"
                + "<relation id='20'><member type='way' ref='11' role=''/></relation>\n"
                + "</osm>\n";
        File dataFile = new File(work, "T_data.osm");
        Files.write(dataFile.toPath(), data.getBytes(StandardCharsets.UTF_8));

        String cache = new File(work, "T_nodes").getPath();
        // The index is created, filled, completed and closed, then opened again with load, the
        // state the splitter reads from.
        NodeIndex nodeIndex = new NodeIndex(cache, 10);
        nodeIndex.create();
        for (double[] n : index)
            nodeIndex.storeNode(new long[]{(long) n[0], Math.round(n[1] * 1e7), Math.round(n[2] * 1e7)});
        nodeIndex.complete();
        nodeIndex.close();
        nodeIndex = new NodeIndex(cache, 10);
        nodeIndex.load();

        Segment west = segment("T_W00000_E00000", 0, 0.5), east = segment("T_W00000_E00500", 0.5, 1);
        ArrayList<Segment> segments = new ArrayList<Segment>(Arrays.asList(west, east));
        OSMSplitter splitter = new OSMSplitter(new File[]{dataFile}, nodeIndex);
        assertTrue(splitter.splitInto(segments, null));
        nodeIndex.close();

        // West gets nodes 1 and 2, way 12 with node 5 known only from the index, and way 10
        // through node 2, along with node 3 at lon 0.6. East gets way 10 through node 3 together
        // with node 2, way 11 with nodes 4 and 3, relation 20 through way 11, and node 21000000500
        // at lon 0.7.
        assertEquals(new TreeSet<String>(Arrays.asList("n1", "n2", "n3", "n5", "w10", "w12")),
                read(west.getDataFile()));
        assertEquals(new TreeSet<String>(Arrays.asList("n2", "n3", "n4", "n21000000500", "w10", "w11", "r20")),
                read(east.getDataFile()));
    }
}
