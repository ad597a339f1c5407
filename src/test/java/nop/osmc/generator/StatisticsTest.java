/*
 * Tests that Statistics counts tags per topology into the Statistic table and adds up route
 * lengths and bounding boxes into Route rows. setUpTables builds the tables and a compound tag
 * filter once for all tests. Each test then calls reset with a Profile, registers data, calls
 * save, and reads the rows back through the access views. Tests share these tables, so rows saved
 * by one test can still be there when the next test reads them.
 */
package nop.osmc.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.NDSC;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.osm.NodeLocation;
import nop.osm.NodeStore;
import nop.osm.WayMarker;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Route;
import nop.osmc.edit.TagFilter;
import nop.osmc.wizard.Statistic;

/**
 * Statistics writes tag counts into the Statistic table and route geometry into Route rows,
 * using the program's own tables (as MapComposer.initData creates them).
 */
public class StatisticsTest {

	@BeforeClass
	public static void setUpTables() throws Exception {
		// A fresh temporary directory becomes user.dir before NDSC.init runs and before the tables
		// below are created.
		System.setProperty("user.dir", Files.createTempDirectory("statistics").toString());
		NDSC.init(null);
		NDSC.loadingPhase = false;
		MapComposer.tblTagFilter = new Table<TagFilter>("Tagfilter", "TagFilter", new TagFilter());
		MapComposer.tblRoute = new Table<Route>("Routen", "Route", new Route());
		MapComposer.tblStatistic = new Table<Statistic>("Statistik", "Statistic", new Statistic(), 8L);
		// A compound filter on the "addr:" prefix; the first test expects every addr:housenumber
		// value to be counted under the single value "*".
		TagFilter compound = MapComposer.tblTagFilter.getAccessView().create();
		compound.name = "addr:";
		compound.compound = true;
		compound.update();
	}

	private static Profile profile(boolean statistic) {
		Profile p = new Profile();
		p.statistic = statistic;
		return p;
	}

	/**
	 * Builds keys of the form "topoID|tag|value" mapped to the count, walking the whole access
	 * view with goTop, eof and skip; a second row with the same key would overwrite the first.
	 */
	private static Map<String, Long> statisticRows() {
		Map<String, Long> rows = new HashMap<String, Long>();
		View<Statistic> view = MapComposer.tblStatistic.getAccessView();
		for (Statistic s = view.goTop(); !view.eof(); s = view.skip()) {
			rows.put(s.topo.getID() + "|" + s.tag + "|" + s.value, s.count);
		}
		return rows;
	}

	@Test
	public void tagsAreCountedPerTopoAndCompoundTagsAsStar() {
		// The expected map shows index 0 stored under topo ID 0 and index 1 under topo ID 2: bench
		// is counted twice under 0 and once under 2, and the housenumbers "1" and "2" add up to
		// one "*" row with count 2.
		Statistics.reset(profile(true));
		Statistics.registerTag(0, "amenity", "bench");
		Statistics.registerTag(0, "amenity", "bench");
		Statistics.registerTag(1, "amenity", "bench");
		Statistics.registerTag(0, "addr:housenumber", "1");
		Statistics.registerTag(0, "addr:housenumber", "2");
		Statistics.save();

		Map<String, Long> expected = new HashMap<String, Long>();
		expected.put("0|amenity|bench", 2L);
		expected.put("2|amenity|bench", 1L);
		expected.put("0|addr:housenumber|*", 2L);
		assertEquals(expected, statisticRows());
	}

	@Test
	public void withoutProfileStatisticTheTableIsKept() {
		// A row saved while the profile is active becomes the baseline that the inactive run must
		// leave unchanged.
		Statistics.reset(profile(true));
		Statistics.registerTag(0, "shop", "bakery");
		Statistics.save();
		Map<String, Long> before = statisticRows();

		Statistics.reset(profile(false));
		assertFalse(Statistics.isActive());
		Statistics.registerTag(0, "amenity", "bench");
		Statistics.save();
		assertEquals(before, statisticRows());
	}

	@Test
	public void routeGetsLengthAndBoundingBoxOfItsWays() {
		View<Route> routes = MapComposer.tblRoute.getAccessView();
		Route route = routes.create();
		route.osmId = 4711;
		route.update();
		// Reloads the stored row by id, so the Route passed to registerRouteLocation is the saved
		// record.
		route = routes.gotoID(route.id);

		// Node ids 0 to 2 are indexes into this array of lat/lon pairs; the store does nothing in
		// prepare.
		final double[][] nodes = { { 50.0, 8.0 }, { 50.01, 8.0 }, { 50.01, 8.02 } };
		NodeStore store = new NodeStore() {
			public NodeLocation getNode(long id) {
				final double[] n = nodes[(int) id];
				return new NodeLocation() {
					public double getLat() { return n[0]; }
					public double getLon() { return n[1]; }
				};
			}

			public void prepare(ArrayList<Long> ids) {
			}
		};
		// north goes 0.01° north along lon 8.0; east then goes 0.02° east along lat 50.01, sharing
		// node 1.
		WayMarker north = new WayMarker(store, 1, new ArrayList<Long>(Arrays.asList(0L, 1L)));
		WayMarker east = new WayMarker(store, 2, new ArrayList<Long>(Arrays.asList(1L, 2L)));

		Statistics.reset(profile(false));
		Statistics.registerRouteLocation(4711, north, route);
		Statistics.registerRouteLocation(4711, east, route);
		Statistics.registerRouteLocation(4711, north, route); // same way again (overlapping region)
		Statistics.save();

		Route saved = routes.gotoID(route.id);
		// 0.01° of latitude is about 1.11 km and 0.02° of longitude at 50° is about 1.43 km, so
		// the sum is about 2.5 km.
		assertTrue(saved.distance > 2000); // about 1.1 km north plus 1.4 km east
		// The repeated north way is counted once, so distance is the rounded sum of the two ways
		// only.
		assertEquals(Math.round(north.getDistance() + east.getDistance()), saved.distance);
		// The box is the min and max over all three nodes: lat 50.0 to 50.01, lon 8.0 to 8.02.
		assertEquals(50.0, saved.latMin, 1e-9);
		assertEquals(50.01, saved.latMax, 1e-9);
		assertEquals(8.0, saved.lonMin, 1e-9);
		assertEquals(8.02, saved.lonMax, 1e-9);
	}
}
