/*
 * Tests elevation loading and contour tracing against SRTM tiles that the tests write themselves.
 * setUp writes a cone tile into the srtm folder under a temporary user.dir. coneArea loads a 25 x
 * 25 sample window around the peak, and ContourTracer hands each traced line to a
 * ContourAssembler. That assembler is either Recorder, which keeps lines in memory, or the real
 * one, which writes an OSM file that is read back. Further tests join two tiles at their shared
 * edge, reject a truncated tile, and run a download without network.
 */
package nop.osmc.generator.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.function.IntBinaryOperator;

import org.junit.BeforeClass;
import org.junit.Test;

import nop.osm.OSMElement;
import nop.osm.OSMInputFile;
import nop.osm.OSMNode;
import nop.osm.OSMOutputFile;
import nop.osm.OSMWay;
import nop.osmc.Dir;

/**
 * Contours of a cone: peak 980 m in the middle of a 24 x 24 cell area, falling by 50 m per cell,
 * so levels 400..900 close inside the area and levels 200 and 300 are cut by its border.
 */
public class ContourTest {
	/**
	 * Samples per side of an SRTM tile, so a tile file has 1201 * 1201 * 2 bytes.
	 */
	private static final int SIZE = 1201;
	// cone centre in the grid of tile N47E011; the area covers tile samples 600..624
	private static final int CENTRE = 612;

	@BeforeClass
	public static void setUp() throws Exception {
		File work = Files.createTempDirectory("contourtest").toFile().getCanonicalFile();
		System.setProperty("user.dir", work.getPath());
		// Height is 980 minus 50 per sample of distance from the centre, clamped at 0; the area's
		// side midpoints lie 12 samples out (380 m) and its corners about 16.97 out (about 132 m),
		// so no 100 m line appears.
		writeHgt("N47E011.hgt", (x, y) -> (int) Math.round(Math.max(0, 980 - 50 * Math.hypot(x - CENTRE, y - CENTRE))));
	}

	// SRTM tile, values by tile sample (x east, y north)
	private static void writeHgt(String name, IntBinaryOperator value) throws Exception {
		// Rows are written north first: y = 0, the southern row, lands in row 1200, and each value
		// is a big-endian short (the ByteBuffer default) at byte offset 2 * (row * SIZE + x).
		ByteBuffer buffer = ByteBuffer.allocate(SIZE * SIZE * 2);
		for (int x = 0; x < SIZE; x++)
			for (int y = 0; y < SIZE; y++)
				buffer.putShort(2 * ((SIZE - 1 - y) * SIZE + x), (short) value.applyAsInt(x, y));
		try (FileOutputStream out = new FileOutputStream(Dir.getDemFile("srtm", name))) {
			out.write(buffer.array());
		}
	}

	private static DemArea coneArea() throws Exception {
		// With 1200 intervals per degree, 11.5 to 11.52 spans 24 intervals and starts at sample
		// 600, so the area is 25 x 25 samples with the peak at grid cell (12, 12).
		DemArea area = new DemArea(DemArea.SRTM, 11.5, 47.5, 11.52, 47.52);
		area.load();
		return area;
	}

	/** collects the traced lines by level */
	private static class Recorder extends ContourAssembler {
		final TreeMap<Integer, List<PointList>> lines = new TreeMap<Integer, List<PointList>>();
		final HashMap<PointList, Boolean> closed = new HashMap<PointList, Boolean>();

		Recorder(DemArea area) {
			super(area);
		}

		@Override
		void addLine(int level, PointList line, boolean isClosed) {
			lines.computeIfAbsent(level, l -> new ArrayList<PointList>()).add(line);
			closed.put(line, isClosed);
		}
	}

	@Test
	public void tracerClosesRingsAroundPeakAndCutsAtBorder() throws Exception {
		DemArea area = coneArea();
		Recorder recorder = new Recorder(area);
		new ContourTracer(area, recorder).calculateContours(100);

		assertEquals("[200, 300, 400, 500, 600, 700, 800, 900]", recorder.lines.keySet().toString());
		for (int level : recorder.lines.keySet()) {
			List<PointList> lines = recorder.lines.get(level);
			// Radius in grid cells: level 900 gives 1.6 and level 200 gives 15.6.
			double radius = (980 - level) / 50.0;
			// Radii up to 11.6 (level 400) fit inside the 12-cell half-width and close into one
			// ring. Radius 13.6 (level 300) leaves the area but stays inside the corners, so each
			// level below 400 is cut into four arcs.
			if (level >= 400) {
				assertEquals("lines of level " + level, 1, lines.size());
				assertTrue("ring " + level, recorder.closed.get(lines.get(0)) && lines.get(0).isRing());
			} else {
				assertEquals("lines of level " + level, 4, lines.size());
				for (PointList line : lines) {
					assertTrue(!recorder.closed.get(line));
					assertTrue("start on border", onBorder(line, 0));
					assertTrue("end on border", onBorder(line, line.getLast()));
				}
			}
			for (PointList line : lines)
				for (int i = 0; i < line.getSize(); i++)
					assertEquals(radius, Math.hypot(line.x[i] - 12, line.y[i] - 12), 0.3);
		}
	}

	private static boolean onBorder(PointList line, int i) {
		// Cells 0 and 24 are the first and last samples in each direction.
		return line.x[i] == 0 || line.x[i] == 24 || line.y[i] == 0 || line.y[i] == 24;
	}

	@Test
	public void assemblerWritesClassifiedWays() throws Exception {
		DemArea area = coneArea();
		ContourAssembler assembler = new ContourAssembler(area);
		File file = Dir.getDemFile("out", "cone_contour.osm");
		// The call order is open, setClassification, trace, close; close is needed before the file
		// is read back.
		assembler.open(file, OSMOutputFile.getBestMode());
		// The assertions below expect 500 as major with a name, 400 as medium and 300 as minor
		// without a name.
		assembler.setClassification(500, 200, true, false);
		new ContourTracer(area, assembler).calculateContours(100);
		assembler.close();

		HashMap<Long, OSMNode> nodes = new HashMap<Long, OSMNode>();
		TreeMap<String, List<OSMWay>> ways = new TreeMap<String, List<OSMWay>>();
		OSMInputFile in = new OSMInputFile(file);
		// Type 0 elements are nodes; ways are grouped by their ele tag, and every id must be at
		// least FIRST_ID.
		for (OSMElement e = in.getNext(); e != null; e = in.getNext()) {
			assertTrue(e.getId() >= ContourAssembler.FIRST_ID);
			if (e.isType(0))
				nodes.put(e.getId(), (OSMNode) e);
			else
				ways.computeIfAbsent(e.getTag("ele"), k -> new ArrayList<OSMWay>()).add((OSMWay) e);
		}
		in.close();

		// The file must hold exactly as many nodes as the assembler counted points.
		assertEquals(assembler.getPointCount(), nodes.size());
		for (OSMNode node : nodes.values())
			assertTrue(node.getLon() + " " + node.getLat(), node.getLon() > 11.5 - 1e-6 && node.getLon() < 11.52 + 1e-6
					&& node.getLat() > 47.5 - 1e-6 && node.getLat() < 47.52 + 1e-6);
		assertEquals("[200, 300, 400, 500, 600, 700, 800, 900]", ways.keySet().toString());
		assertEquals(4, ways.get("300").size());
		assertTags(ways.get("500").get(0), "500", "elevation_major", "500");
		assertTags(ways.get("400").get(0), "400", "elevation_medium", "400");
		assertTags(ways.get("300").get(0), "300", "elevation_minor", null);

		// The 900 m ring starts and ends on the same node, and every node it references was
		// written.
		ArrayList<Long> ring = ways.get("900").get(0).getNodes();
		assertEquals(ring.get(0), ring.get(ring.size() - 1));
		for (Long ref : ring)
			assertTrue(nodes.containsKey(ref));
	}

	private static void assertTags(OSMWay way, String ele, String ext, String name) {
		assertEquals("elevation", way.getTag("contour"));
		assertEquals(ele, way.getTag("ele"));
		assertEquals(ext, way.getTag("contour_ext"));
		assertEquals(name, way.getTag("name"));
	}

	@Test
	public void areaJoinsTilesAtSharedEdge() throws Exception {
		// elevation = sample number east of 11°
		writeHgt("N48E011.hgt", (x, y) -> x);
		DemArea west = new DemArea(DemArea.SRTM, 11.98, 48.5, 12.0, 48.51);
		// Sample 24 is column 1200, the tile's eastern edge, with value 1200.
		west.load(); // the last column is the edge of N48E011, N48E012 is not needed
		assertEquals(25, west.getWidth());
		assertEquals(1200, west.get(24, 3), 0);

		// Column 0 of N48E012 is 1200, the same value as the shared edge column of N48E011.
		writeHgt("N48E012.hgt", (x, y) -> 1200 + x);
		DemArea across = new DemArea(DemArea.SRTM, 11.99, 48.5, 12.01, 48.51);
		across.load();
		for (int x = 0; x < across.getWidth(); x++)
			assertEquals(1188 + x, across.get(x, 5), 0);
		assertEquals(12.0, across.getLon(12), 1e-9);
	}

	@Test
	public void truncatedTileDoesNotLoad() throws Exception {
		try (FileOutputStream out = new FileOutputStream(Dir.getDemFile("srtm", "N50E010.hgt"))) {
			// Only half of the expected tile size is written, and load must throw an IOException.
			out.write(new byte[SIZE * SIZE]);
		}
		assertThrows(IOException.class, () -> new HgtTile(10.5, 50.5).load());
	}

	@Test
	public void downloadWithoutNetworkCachesNoSea() throws Exception {
		int closed;
		// Binds to any free port and closes it at once, so nothing listens on that port
		// afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// every connection goes to a proxy that is not there
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(closed));
		try {
			HgtTile tile = new HgtTile(10.5, 51.5);
			// The failed download must return false and leave no tile file behind.
			assertFalse(tile.download());
			assertFalse(tile.getFile().exists());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
