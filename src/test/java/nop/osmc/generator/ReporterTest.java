/*
 * Drives the Werkzeuge menu entry that writes the web lists, on a program started against a wiki
 * stub that serves one 20x14 PNG. Setup writes two area polygons, Nord (lat 50–51) and Süd (lat
 * 49–50), both spanning lon 8–9, plus head and foot templates. Each test creates routes or POIs
 * and Report rows, runs the menu entry and checks the HTML or SQL files in the web folder. The
 * checks cover section order, marker and wiki images, escaped names and which hidden routes
 * appear.
 */
package nop.osmc.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.View;
import nop.osm.OSMNode;
import nop.osmc.ComposerFixture;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Route;
import nop.osmc.edit.TopoClass;

/**
 * "Verzeichnisse erzeugen" (Werkzeuge) on the started program: the Report rows give route, POI and
 * problem lists in the web folder, with the wiki images from the wiki stand-in (stubs/WikiStub.java).
 */
public class ReporterTest {

	@BeforeClass
	public static void start() throws Exception {
		// A fresh folder per run, named by nanoTime, holds the image the wiki stub serves. Its
		// 20x14 size reappears as width and height in the route list.
		File images = new File(System.getProperty("java.io.tmpdir"), "wikistub-" + System.nanoTime());
		images.mkdirs();
		ImageIO.write(new java.awt.image.BufferedImage(20, 14, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				new File(images, "Wanderweg_rot.png"));
		ComposerFixture.start("wikiUrl", "http://localhost:" + ComposerFixture.stub("WikiStub", images.getPath(), "0") + "/");

		ComposerFixture.write(Dir.getInputFile("nord.poly"), "nord\n1\n   8.0 50.0\n   9.0 50.0\n   9.0 51.0\n   8.0 51.0\nEND\nEND\n");
		ComposerFixture.write(Dir.getInputFile("sued.poly"), "sued\n1\n   8.0 49.0\n   9.0 49.0\n   9.0 50.0\n   8.0 50.0\nEND\nEND\n");
		// The report fills $DATE$ and $TEXT0$: the route test expects "<kein Datum>" and a section
		// index that starts with <dir>.
		ComposerFixture.write(Dir.getInputFile("head.html"), "<html><p>Stand: $DATE$</p>\n$TEXT0$\n<table>\n");
		ComposerFixture.write(Dir.getInputFile("foot.html"), "</table></html>\n");
		// Nord excludes network nwn and comes first by order 1, so an nwn route lands under
		// Fernwege and not in Nord.
		area("Nord", "nord.poly", "nwn", 1);
		area("Süd", "sued.poly", "", 2);
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	private static void area(String name, String poly, String excludes, long order) {
		View<Area> v = MapComposer.tblArea.getAccessView();
		Area a = v.create();
		a.name = name;
		a.polygon = poly;
		a.excludes = excludes;
		a.order = order;
		a.update();
	}

	/**
	 * Each route box spans lat to lat+0.1 and lon 8.5–8.6, so lat 50.5 falls in Nord, 49.5 in Süd
	 * and 40.0 in neither. The row is read back from the view before it is returned.
	 */
	private static Route route(long osmId, String name, String type, String net, double lat, boolean show) {
		View<Route> v = MapComposer.tblRoute.getAccessView();
		Route r = v.create();
		r.osmId = osmId;
		r.name = name;
		r.type = type;
		r.setNetwork(net);
		r.show = show;
		r.latMin = lat;
		r.latMax = lat + 0.1;
		r.lonMin = 8.5;
		r.lonMax = 8.6;
		r.distance = 12345;
		r.update();
		return v.gotoID(r.id);
	}

	private static void report(String name, int type, int medium, String filter, long rule) {
		View<Report> v = MapComposer.tblReport.getAccessView();
		Report r = v.create();
		r.name = name;
		r.type.set(type);
		r.medium.set(medium);
		r.filter = filter;
		r.head = "head.html";
		r.foot = "foot.html";
		// dirID 7 reappears as the third value of each SQL insert below.
		r.dirID = 7;
		r.rule.set(rule);
		r.update();
	}

	private static String web(String name) throws Exception {
		return ComposerFixture.read(Dir.getWebFile(name));
	}

	@Test
	public void menuWritesRouteListWithSectionsMarkersAndWikiImage() throws Exception {
		Route red = route(101, "Roter Weg", "hiking", "rwn", 50.5, true);
		red.wiki = "File:Wanderweg rot.png";
		red.update();
		route(102, "Fernweg", "hiking", "nwn", 50.5, true);      // network excluded in Nord: no area
		route(103, "Südweg", "hiking", "rwn", 49.5, true);
		route(104, "Radweg", "bicycle", "rwn", 50.5, true);      // filtered out by type
		route(105, "Verborgen", "hiking", "rwn", 50.5, false);   // not shown
		// The filter hik.* keeps the hiking routes and drops the bicycle one.
		report("wege", Report.Type.ROUTE, Report.Output.HTML_PHP, "hik.*", 0);

		ComposerFixture.menu("Werkzeuge", "Verzeichnisse erzeugen");

		String html = web("wege.html");
		assertTrue(html, html.startsWith("<html><p>Stand: <kein Datum></p>\n<dir>\n"));
		assertTrue(html, html.endsWith("</table></html>\n"));
		int regNord = html.indexOf("<b>\nRegionalwege in Nord\n</b>");
		int regSued = html.indexOf("<b>\nRegionalwege in Süd\n</b>");
		int fern = html.indexOf("<b>\nFernwege\n</b>");
		// Fernwege comes before the area sections, which follow the area order.
		assertTrue(html, fern > 0 && fern < regNord && regNord < regSued);
		assertTrue(html, html.indexOf("Fernweg</a>") > fern && html.indexOf("Fernweg</a>") < regNord);
		assertTrue(html, html.indexOf("Roter Weg") > regNord && html.indexOf("Roter Weg") < regSued);
		assertTrue(html, html.indexOf("Südweg") > regSued);
		assertFalse(html, html.contains("Radweg") || html.contains("Verborgen"));
		assertTrue(html, html.contains("<img src=\"markers/101.png\">"));
		assertTrue(Dir.getWebFile("markers/103.png").isFile());
		// The two one-character folders of the wiki image path are matched with '.', since the
		// test does not fix them.
		assertTrue(html, html.matches("(?s).*<img src=\"http://wiki.openstreetmap.org/w/images/./../Wanderweg_rot.png\" width=\"20\" height=\"14\">.*"));
		// After the lookup, the route's wiki field holds the resolved image path with a url:
		// prefix.
		assertTrue(MapComposer.tblRoute.getAccessView().gotoID(red.id).wiki.startsWith("url:w/images/"));
	}

	@Test
	public void poiListsComeFromThePoisTheGenerationCollected() throws Exception {
		MapRule rule = MapComposer.tblMapRule.getAccessView().create();
		rule.topo.set(TopoClass.POINT);
		rule.tag = "amenity";
		rule.value = "shelter";
		rule.zoom = 10;
		nop.osmc.edit.MapItem item = MapComposer.tblMapItem.getAccessView().create();
		item.tooltip = "Hütte";
		item.update();
		rule.garmin.set(item.id);
		rule.update();
		// Both reports use the same rule: one writes HTML and the other writes SQL.
		report("huetten", Report.Type.POI, Report.Output.HTML_PHP, "", rule.id);
		report("huetten_db", Report.Type.POI, Report.Output.SQL, "", rule.id);

		// during generation the POIs of report rules are collected into <data>/pois.osm
		Reporter reporter = new Reporter();
		reporter.start(true);
		OSMNode hut = new OSMNode(11, 50.25, 8.75);
		hut.setTag("amenity", "shelter");
		// The apostrophe in this name shows the escaping: &#39; in the HTML and a doubled quote in
		// the SQL.
		hut.setTag("name", "Berg's Hütte");
		hut.setTag("website", "http://huette.example/");
		reporter.process(hut, rule);
		// The exact SQL below has only node 11, so this unnamed node yields no row there.
		OSMNode unnamed = new OSMNode(12, 50.3, 8.8);
		unnamed.setTag("amenity", "shelter");
		reporter.process(unnamed, rule);
		reporter.end();
		// isPOI is keyed by the rule id given as a string.
		assertTrue(reporter.isPOI(Long.toString(rule.id)));

		ComposerFixture.menu("Werkzeuge", "Verzeichnisse erzeugen");

		String list = web("huetten.html");
		assertTrue(list, list.contains("<tr>\n<td><a href=\"http://www.hikingmap.example/?zoom=14&lat=50.25&lon=8.75\">Berg&#39;s Hütte</a></td>\n"
				+ "<td><a href=\"http://huette.example/\">http://huette.example/</a><br>shelter<br></td>\n</tr>\n</table>"));
		assertEquals("insert into dir_pois values( 11, 'Berg''s Hütte', 7, '', 'http://huette.example/', '', '', 2, "
				+ "st_geomfromtext('POINT( 8.75 50.25 )', 4326), 'Hütte' );\n", web("huetten_db.sql"));
	}

	@Test
	public void problemListHasHiddenRoutesWithNotesAndSqlHasShownRoutes() throws Exception {
		// Route 201 is hidden and has a note, 202 is hidden without one, and 203 is shown but lies
		// outside both areas.
		Route bad = route(201, "Kurz", "foot", "lwn", 50.5, false);
		bad.note.set(Route.Note.NAME);
		bad.update();
		route(202, "Ohne Notiz", "foot", "lwn", 49.5, false);
		Route far = route(203, "Weit weg", "foot", "lwn", 40.0, true);
		far.ref = "W1";
		far.operator = "Verein";
		far.update();
		report("probleme", Report.Type.PROBLEM, Report.Output.HTML_PHP, "foot", 0);
		report("fuss", Report.Type.ROUTE, Report.Output.SQL, "foot", 0);

		ComposerFixture.menu("Werkzeuge", "Verzeichnisse erzeugen");

		String problems = web("probleme.html");
		// Only 201 reaches the problem list, so Nord is its only category and 202 is absent.
		assertTrue(problems, problems.contains("<li><a href=\"#category1\">Wege in Nord</a></li>\n</dir>"));
		assertTrue(problems, problems.contains("<td><a href=\"http://ra.osmsurround.org/analyze.jsp?relationId=201\">201</a></td>\n"
				+ "<td>" + bad.note.get() + "</td>\n<td>Kurz</td>"));
		assertFalse(problems, problems.contains("202"));
		// The LINESTRING runs from lonMin/latMin to lonMax/latMax of route 203, and 12345 is its
		// distance. The hidden routes 201 and 202 give no insert.
		assertEquals("insert into dir_routes values( 203, 'Weit weg', 7, 'W1', 3, '', "
				+ "st_geomfromtext('LINESTRING( 8.5 40.0, 8.6 40.1 )', 4326), 14, 'Verein', 12345, 0 );\n", web("fuss.sql"));
	}
}
