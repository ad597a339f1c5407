package nop.osmc.generator;

import static nop.osmc.ComposerFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.osmc.ComposerFixture;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.generator.garmin.StyleMapper;

/**
 * The rules the generation stages rest on, on the sample tables (src/test/resources/sample) loaded
 * by the program: the mkgmap style written from the render rules and the cut polygon of a profile;
 * a rule error or a failed region ends the generation with an error.
 */
public class GeneratorRulesTest {
	private static File work;

	@BeforeClass
	public static void start() throws Exception {
		// Loads the sample tables into the running program; the tests below change those shared
		// rows.
		work = ComposerFixture.sampleWorkDir();
		ComposerFixture.open();
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	private static Profile profile() {
		// Re-read from the table on each call, so a caller sees the saved state of the row.
		return MapComposer.pr.find("name", "Test");
	}

	/** active rules by topology with the Garmin type of their item, names for text layers and contours */
	@Test
	public void styleFromRules() throws Exception {
		MapRule shelter = MapComposer.mr.find("value", "shelter");
		// Switched off and saved, so the shelter rule must not appear in the points file.
		shelter.active = false;
		shelter.update();

		File style = new File(work, "style");
		assertTrue(new StyleMapper().generate(style, profile()));
		String points = read(new File(style, "points"));
		assertTrue(points, points.startsWith("amenity='restaurant' {  name '${name}'; "));
		assertTrue(points, points.contains("natural='peak' {  name '${name}'; "));
		assertTrue(points, points.contains("route_base='base_white'  [0x2f09 resolution 24]\n"));
		assertFalse(points, points.contains("shelter"));
		String lines = read(new File(style, "lines"));
		assertTrue(lines, lines.startsWith("highway='residential'  [0x06 resolution 22]\n"));
		assertTrue(lines, lines.contains("contour_ext='elevation_major' { name '${name}'; } [0x22 resolution 20]\n"));
		assertEquals("natural=sea { add mkgmap:skipSizeFilter=true } [0x3C resolution 10]\n"
				+ "landuse='forest'  [0x50 resolution 22]\n"
				+ "natural='water'  [0x3c resolution 22]\n"
				+ "map_overlay='map_background'  [0x4b resolution 20]\n", read(new File(style, "polygons")));
		assertEquals("0\n", read(new File(style, "version")));
	}

	/** the union of the region boxes, widened by 0.1 degrees, as osmosis polygon file */
	@Test
	public void cutPolygonOfRegions() throws Exception {
		Profile p = profile();
		// Every stage but the polygon is switched off, so only sample.poly is written.
		p.downloadPlanet.set(0L);
		p.cutData.set(0L);
		p.downloadData.set(0L);
		p.processData.set(0L);
		p.generateGarmin = false;
		p.createReport = false;
		p.update();

		// Worked example: the union box lon 8.0..8.06, lat 49.0..49.03 widened by 0.1 gives
		// 7.9..8.16 and 48.9..49.13.
		assertTrue(Mapper.get().generate(profile()));
		assertEquals("sample.poly\npolygon0\n\t8.16\t49.13\n\t7.9\t49.13\n\t7.9\t48.9\n\t8.16\t48.9\nEND\nEND\n",
				read(Dir.getInputFile("sample.poly")).replace("\r", ""));
	}

	// the profile without downloads, cutting, Garmin map and reports; processData: 0 off, 1 newer input
	private static Profile localProfile(long processData) {
		Profile p = profile();
		p.downloadPlanet.set(0L);
		p.cutData.set(0L);
		p.downloadData.set(0L);
		p.processData.set(processData);
		p.generateGarmin = false;
		p.createReport = false;
		p.update();
		// Returns the re-read row rather than p, so the caller gets what was stored.
		return profile();
	}

	/** an active render rule for a tag the tag filter ignores */
	@Test
	public void ruleForIgnoredTagStopsGeneration() throws Exception {
		MapRule rule = MapComposer.tblMapRule.getAccessView().create();
		// The tag filter ignores "source", so an active rule on it is a rule error.
		rule.tag = "source";
		rule.value = "survey";
		rule.active = true;
		rule.update();
		try {
			assertFalse(Mapper.get().generate(localProfile(0)));
		} finally {
			rule.delete();
		}
	}

	/** the first region's input breaks off, the second one's is fine */
	@Test
	public void failedRegionStopsGeneration() throws Exception {
		// Freshly written, this input is newer than any output, so processData 1 picks it up; it
		// ends inside an attribute.
		File broken = ComposerFixture.write(new File(work, "input/broken.osm"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<osm version=\"0.6\">\n <node id=\"1\" lat=\"49.01\" lon=\"8.01\"/>\n <node id=\"2\" lat=\"49.");
		Region lokal = MapComposer.rg.find("name", "Lokal");
		lokal.dataSource = broken.getPath();
		lokal.update();
		Region planet = MapComposer.rg.find("name", "Planet");
		// A full local file, so the Planet region needs no download.
		planet.inputType.set(Region.InputType.FILE_FULL);
		planet.dataSource = new File(work, "input/sample.osm").getPath();
		planet.update();

		assertFalse(Mapper.get().generate(localProfile(1)));
	}
}
