package nop.osmc.generator;

import static nop.osmc.ComposerFixture.file;
import static nop.osmc.ComposerFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import nop.osm.OSMElement;
import nop.osm.OSMInputFile;
import nop.osmc.ComposerFixture;
import nop.osmc.MapComposer;

/**
 * Runs "MapComposer -job Test" in a child JVM on the sample work directory (src/test/resources/sample):
 * planet file, sea.zip and the Viewfinder DEM zip come from a local file server, the API region from
 * stubs/OsmApiStub.java; osmosis, the mkgmap stand-in and the scripts reg, cmd and sendmap are taken
 * from the build folder (system property osmc.target, default "target").
 * The second test breaks the run afterwards, so the order is fixed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GenerateJobTest {
	/**
	 * Absolute because the child JVM runs in the work directory, where a relative "target" would
	 * resolve to a different folder.
	 */
	private static final File TARGET = new File(System.getProperty("osmc.target", "target")).getAbsoluteFile();
	private static HttpServer files;
	private static File work;
	private static String out;
	private static int exit;

	@BeforeClass
	public static void runJob() throws Exception {
		files = sampleWithServers();
		work = ComposerFixture.dir;
		exit = runComposer(new File(work, "job.out"));
		out = read(new File(work, "job.out"));
	}

	/**
	 * Makes the sample work directory the current one (ComposerFixture.dir), with the file server and the
	 * API stand-in (ended by ComposerFixture.stop) and the program paths in its settings; returns the file server.
	 */
	public static HttpServer sampleWithServers() throws Exception {
		// The sample folder is read from the test classpath, so the tests need the built test
		// resources.
		File sample = new File(GenerateJobTest.class.getResource("/sample").toURI());
		// Port 0 lets the system pick a free port; the chosen one is read back below and written
		// into Planet.tbl and ndsc.props.
		HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		files.createContext("/", ex -> {
			// A request path maps onto sample/www, e.g. "/sea.zip" reads www/sea.zip.
			File f = new File(sample, "www" + ex.getRequestURI().getPath());
			byte[] data = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			// A missing file gives 404 with length -1, which means no body; otherwise the length
			// must equal the bytes written.
			ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			if (data != null)
				ex.getResponseBody().write(data);
			// Closing ends the exchange; without it the downloading client would wait for more
			// data.
			ex.close();
		});
		files.start();
		// The API stub is also started on port 0 and returns the port it bound.
		String apiPort = ComposerFixture.stub("OsmApiStub", new File(sample, "input/sample.osm").getPath(), "0");

		File work = ComposerFixture.sampleWorkDir();
		int port = files.getAddress().getPort();
		File planet = new File(work, "Planet.tbl");
		// Planet.tbl holds the placeholder PORT, which is replaced by the file server's port.
		ComposerFixture.write(planet, read(planet).replace("PORT", Integer.toString(port)));
		// Opened in append mode so the sample settings stay and only these keys are added.
		try (FileWriter props = new FileWriter(new File(work, "ndsc.props"), true)) {
			// Colons are escaped and backslashes doubled because the properties format treats a
			// backslash as an escape; otherwise Windows paths would lose their separators.
			props.write("osmApiUrl=http\\://localhost\\:" + apiPort + "/api/0.6/\n"
					+ "seaUrl=http\\://localhost\\:" + port + "/sea.zip\n"
					+ "viewFinderUrl=http\\://localhost\\:" + port + "/\n"
					+ "mkgmapPath=" + new File(TARGET, "stubs/mkgmap.jar").getPath().replace("\\", "\\\\") + "\n"
					+ "osmosisPath=" + new File(TARGET, "osmosis/osmosis-core-0.48.3.jar").getPath().replace("\\", "\\\\") + "\n"
					+ "sendmapPath=" + new File(TARGET, "stubs/bin/sendmap").getPath().replace("\\", "\\\\") + "\n");
		}
		return files;
	}

	// runs the batch job in the work dir, returns its exit code
	private static int runComposer(File log) throws Exception {
		// Standard error goes into the same log, so the assertions and failure messages see
		// everything the job printed.
		ProcessBuilder pb = ComposerFixture.child(MapComposer.class, "-job", "Test").directory(work).redirectErrorStream(true)
				.redirectOutput(log);
		// stubs/bin comes first in PATH so its reg, cmd and sendmap scripts are found before any
		// on the system.
		pb.environment().put("PATH", new File(TARGET, "stubs/bin").getPath() + File.pathSeparator + System.getenv("PATH"));
		// The registry entries end up in registry.txt, which generatesEveryOutput reads back.
		pb.environment().put("REG_STUB_FILE", new File(work, "registry.txt").getPath());
		return ComposerFixture.run(pb);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		files.stop(0);
		ComposerFixture.stop();
	}

	@Test
	public void generatesEveryOutput() throws Exception {
		// The job output is the failure message, so a broken run shows its log.
		assertEquals(out, 0, exit);
		assertTrue(out, out.contains("Fertig nach"));
		// cut polygon (content: GeneratorRulesTest), planet cut by osmosis, API download
		file("input/sample.poly");
		file("input/Planet_input.osm.pbf");
		file("input/API_download.osm");
		// region data with the conversion applied, routes and relations, reports
		assertTrue(read(file("data/Planet_data.osm")).contains("Hoher Berg (498 m)"));
		for (String reg : new String[] { "Lokal", "Planet", "API" }) {
			file("data/" + reg + "_data.osm");
			file("data/" + reg + "_routes.osm");
			file("data/" + reg + "_relations.osm");
		}
		assertTrue(read(file("web/wanderwege.html")).contains("Rundweg Hoher Berg"));
		assertTrue(read(file("web/restaurants.html")).contains("Waldgasthaus"));
		assertTrue(read(file("web/routen.sql")).contains("insert into dir_routes values( 202,"));
		// Route row with length and bounds, Statistic rows, segments
		Matcher route = Pattern.compile("\"Rundweg Hoher Berg\",202,.*?,\"hiking\",.*,1,8\\.0,8\\.06,49\\.001,49\\.029,").matcher(read(file("Route.tbl")));
		assertTrue(route.find());
		assertTrue(read(file("Statistic.tbl")).contains(",0,\"natural\",\"peak\","));
		assertEquals(4, read(file("Segment.tbl")).split("\n").length);
		// contour lines from the downloaded DEM tile
		OSMInputFile contours = new OSMInputFile(file("intermediate/Planet_N49000_E008020_contour.osm"));
		int lines = 0;
		for (OSMElement e = contours.getNext(); e != null; e = contours.getNext())
			if (e.isType(1) && "elevation".equals(e.getTag("contour")))
				lines++;
		contours.close();
		assertTrue(lines > 10);
		// style (content: GeneratorRulesTest), options, mkgmap images, TYP, gmapsupp, zips, BaseCamp registry, device upload
		file("data/mapstyle/points");
		String options = read(file("data/osmc_options"));
		assertTrue(options, options.contains("input-file=") && options.contains("precomp-sea=") && options.contains("levels=0:24,1:22,2:20"));
		for (String f : Arrays.asList("80000000.img", "80000000.tdb", "80000000.typ", "80000001.img", "80000002.img",
				"80000003.img", "gmapsupp.img", "device/80000001.img"))
			file("garmin/" + f);
		file("web/OSMC_Karte_1_gmapsupp.zip");
		file("web/OSMC_Karte_1_basecamp.zip");
		assertTrue(read(file("registry.txt")).contains("Families\\OSMC_Karte_1]"));
	}

	/**
	 * Under NAME_ASCENDING this name sorts after generatesEveryOutput, so it runs on the finished
	 * first run.
	 */
	@Test
	public void missingInputStopsWithError() throws Exception {
		File options = new File(work, "default_options");
		// Hiding default_options makes the job fail while reading its options.
		options.renameTo(new File(work, "options.off"));
		// Dated a minute ahead, the input counts as newer than the first run's outputs, so
		// processing starts again and reaches the missing option file.
		new File(work, "input/sample.osm").setLastModified(System.currentTimeMillis() + 60000);
		int failed = runComposer(new File(work, "fail.out"));
		String failOut = read(new File(work, "fail.out"));
		// Restored before asserting, so a failed assertion does not leave the option file hidden.
		new File(work, "options.off").renameTo(options);
		assertTrue(failOut, failed != 0 && failOut.contains("Fehler - Bitte Logfenster"));
		assertTrue(read(new File(work, "ndsc.log")).contains("Option file not found: default_options"));
	}
}
