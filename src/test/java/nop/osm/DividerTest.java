/*
 * Sets up NDSC on a temporary directory with the Density and Segment tables that Divider reads and
 * fills, and a Region spanning longitudes 10 to 11 and latitudes 47 to 48. Each test writes a gzip
 * file of node records, runs Divider's steps in order: loadDensityMap, loadNodeInformation, then
 * createSegments. It then reads back the region's segments through a view filtered on the region
 * id.
 */
package nop.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.NDSC;
import nop.ndsc.Table;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.generator.garmin.Density;

public class DividerTest {
    private static Region reg;
    private Profile p;

    @BeforeClass
    public static void setUp() throws Exception {
        File work = Files.createTempDirectory("dividertest").toFile().getCanonicalFile();
        System.setProperty("user.dir", work.getPath());
        NDSC.init(null);
        NDSC.loadingPhase = false;
        MapComposer.tblDensity = new Table<Density>("Kontourdichte", "Density", new Density(), 8L);
        MapComposer.dn = MapComposer.tblDensity.getView();
        MapComposer.tblSegment = new Table<Segment>("Kartensegmente", "Segment", new Segment());
        MapComposer.sg = MapComposer.tblSegment.getView();

        reg = new Region();
        reg.id = 7;
        reg.name = "T";
        reg.lonMin = 10;
        reg.lonMax = 11;
        reg.latMin = 47;
        reg.latMax = 48;
        // The directory is created here because writeNodes opens a FileOutputStream in it, and
        // that stream does not create missing directories.
        reg.getDataFile().getParentFile().mkdirs();
    }

    @Before
    public void profile() {
        p = new Profile();
        p.maxNodes = 1;        // 1000 objects per segment
        p.maxContour = 100;    // 100000 contour points per segment
    }

    /** Writes the node information: count unit-weight nodes at lon, spread over the latitudes. */
    private static void writeNodes(double[][] groups) throws Exception {
        // Each group is {lon, count}, and node i lies at latitude 47.01 + 0.98*i/count. With 2500
        // nodes the last one is at about 47.9896, so every node stays inside the region, and ids
        // keep counting up from 1 across groups.
        File file = new File(reg.getDataFile().getPath().replace("data.osm", "noderefs.dat"));
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            long id = 1;
            for (double[] g : groups)
                for (int i = 0; i < g[1]; i++) {
                    Divider.NodeInfo info = new Divider.NodeInfo(new OSMNode(id++, 47.01 + 0.98 * i / g[1], g[0]));
                    info.writeTo(out);
                }
        }
    }

    private static ArrayList<Segment> divide(Profile p) {
        Divider divider = new Divider(reg, 12000000000L);
        assertTrue(divider.loadDensityMap(p));
        assertTrue(divider.loadNodeInformation());
        assertTrue(divider.createSegments(p));
        MapComposer.sg.setFilter("region", reg.id);
        ArrayList<Segment> list = new ArrayList<Segment>();
        for (Segment s = MapComposer.sg.goTop(); !MapComposer.sg.eof(); s = MapComposer.sg.skip())
            list.add(s);
        return list;
    }

    @Test
    public void segmentsTileTheRegionAndHoldAtMostMaxNodesObjects() throws Exception {
        // The 2500 nodes on one line of longitude exceed the 1000 objects a segment may hold, so
        // that column alone needs at least three segments.
        writeNodes(new double[][]{{10.1234, 2500}, {10.9, 300}});
        ArrayList<Segment> segments = divide(p);

        assertTrue(segments.size() >= 3);
        double area = 0;
        for (Segment s : segments) {
            assertTrue(s.name, s.name.startsWith("T_") && s.name.length() >= 11);
            assertTrue(s.lonMin >= 10 && s.lonMax <= 11 && s.latMin >= 47 && s.latMax <= 48);
            area += (s.lonMax - s.lonMin) * (s.latMax - s.latMin);
            int objects = 0;
            // Counts the nodes inside s by regenerating the coordinates writeNodes used, rather
            // than reading the file back.
            for (double lon : new double[]{10.1234, 10.9})
                for (int i = 0; i < (lon < 10.5 ? 2500 : 300); i++)
                    if (s.contains(47.01 + 0.98 * i / (lon < 10.5 ? 2500 : 300), lon))
                        objects++;
            assertTrue(s.name + " holds " + objects, objects <= 1000);
            assertEquals(1, s.level);
        }
        // The region measures 1 degree by 1 degree, so the segments, all inside it, must have
        // areas adding up to 1.0.
        assertEquals(1.0, area, 1e-9);
    }

    @Test
    public void denseContoursRaiseTheLevel() throws Exception {
        writeNodes(new double[][]{{10.5, 10}});
        Density den = MapComposer.dn.create();
        // The density record is named after the grid square holding 47.1, 10.1. Its 1000000
        // contour points are ten times the 100000 a segment may hold, matching the expected level
        // of at least 10 there.
        den.name = new Square(Square.index(47.1), Square.index(10.1)).getName();
        den.contours = 1000000;
        den.update();

        // Segments containing 47.3, 10.3 are left unchecked; every other segment that lacks the
        // dense point must keep level 1.
        for (Segment s : divide(p)) {
            if (s.contains(47.1, 10.1))
                assertTrue(s.name + " level " + s.level, s.level >= 10);
            else if (!s.contains(47.3, 10.3))
                assertEquals(s.name, 1, s.level);
        }
    }
}
