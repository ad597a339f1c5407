package nop.osmc.generator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import nop.Log;
import nop.ndsc.View;
import nop.osm.WayMarker;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Route;
import nop.osmc.edit.TagFilter;
import nop.osmc.edit.TopoClass;
import nop.osmc.wizard.Statistic;

/**
 * Sammelt während der Kartenerzeugung die Statistik der Tags (Tabelle "Statistik")
 * und die berechnete Länge und Ausdehnung der Routen (Tabelle "Routen").
 * <p>
 * Die Tag-Statistik wird nur erstellt, wenn das Profil sie verlangt; die Routengeometrie
 * wird immer erfasst. Die Methoden werden auch aus Worker-Threads aufgerufen.
 */
public final class Statistics {

	/** Stellvertreterwert für Tags mit vielen verschiedenen Werten */
	public static final String ANY = "*";
	/** Ab so vielen verschiedenen Werten wird ein Tag nur noch mit "*" gezählt */
	public static final int MAX_VALUES = 200;

	/**
	 * volatile because isActive reads it without the lock, while reset writes it under the lock.
	 */
	private static volatile boolean active;
	/** Zähler je "topo|tag" */
	private static HashMap<String, TagCount> tags = new HashMap<String, TagCount>();
	/** Tag-Präfixe, deren Werte zusammengefasst werden (TagFilter zusammenfassen/durchreichen) */
	private static ArrayList<String> compounds = new ArrayList<String>();
	/** Geometrie je Routen-Datensatz (Record-ID) */
	private static HashMap<Long, RouteGeometry> routes = new HashMap<Long, RouteGeometry>();

	private Statistics() {
	}

	/** Zähler der Werte eines Tags für eine Topologie. */
	private static class TagCount {
		final int topo;
		final String tag;
		final HashMap<String, long[]> values = new HashMap<String, long[]>();
		boolean star;

		TagCount(int topo, String tag, boolean star) {
			this.topo = topo;
			this.tag = tag;
			this.star = star;
		}

		/**
		 * Once a tag has MAX_VALUES distinct values, all counts are merged into "*". star then
		 * stays set, so every later value counts there. Example: 200 values are known and a new
		 * one arrives; their sums go into "*", which is then raised by 1.
		 */
		void count(String value) {
			if (star) {
				value = ANY;
			}
			long[] counter = values.get(value);
			if (counter == null) {
				if (values.size() >= MAX_VALUES) {
					// zu viele Einzelwerte: alle bisherigen Werte zusammenfassen
					long sum = 0;
					for (long[] c : values.values()) {
						sum += c[0];
					}
					values.clear();
					star = true;
					value = ANY;
					counter = new long[] { sum };
				}
				else {
					counter = new long[1];
				}
				values.put(value, counter);
			}
			counter[0]++;
		}
	}

	/** Länge [m] und Ausdehnung einer Route. */
	private static class RouteGeometry {
		double distance;
		/** wie WayMarker.getArea: [2]=latMin [3]=latMax [4]=lonMin [5]=lonMax */
		final double[] box = { 0, 0, 1000, -1000, 1000, -1000 };
		/** bereits gezählte Wege (Länge und Ausdehnung), gegen Doppelzählung */
		final HashSet<String> parts = new HashSet<String>();
	}

	/**
	 * Startet eine neue Erfassung für eine Kartenerzeugung.
	 * @param p Profil, dessen Schalter "Statistik" die Tag-Statistik aktiviert
	 */
	public static synchronized void reset(Profile p) {
		// Read once per run. While it is off, registerTag returns at once.
		active = p.statistic;
		tags.clear();
		routes.clear();
		compounds.clear();
		if (active) {
			View<TagFilter> filters = MapComposer.tblTagFilter.getAccessView();
			TagFilter filter = filters.goTop();
			while (!filters.eof()) {
				// Kept tags are merged into "*" from the first value, like compound tags.
				boolean keepTag = filter.keep && filter.type.getID() == TagFilter.FilterType.TAG; // durchgereichte Tags wie name, ref
				if ((filter.compound || keepTag) && filter.name != null && filter.name.length() > 0) {
					compounds.add(filter.name);
				}
				filter = filters.skip();
			}
		}
	}

	/**
	 * @return true wenn die Tag-Statistik für die laufende Erzeugung erstellt wird.
	 */
	public static boolean isActive() {
		return active;
	}

	/**
	 * Zählt ein Tag-Wert-Paar.
	 * @param osmType OSM Elementtyp (0 Knoten, 1 Weg, 2 Relation)
	 * @param tag Schlüssel
	 * @param value Wert
	 */
	public static synchronized void registerTag(int osmType, String tag, String value) {
		if (!active || tag == null) {
			return;
		}
		// Only nodes count as points; ways and relations both count as lines.
		int topo = osmType == 0 ? TopoClass.POINT : TopoClass.LINE;
		// The key holds the topology, so the same tag on points and on lines gets separate
		// counters.
		String key = topo + "|" + tag;
		TagCount counter = tags.get(key);
		if (counter == null) {
			// Prefixes are only checked when a counter is created, so reset must fill compounds
			// before the first registerTag.
			counter = new TagCount(topo, tag, isCompound(tag));
			tags.put(key, counter);
		}
		// A missing value is counted as the empty string.
		counter.count(value == null ? "" : value);
	}

	private static boolean isCompound(String tag) {
		for (String prefix : compounds) {
			if (tag.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Erfasst einen Weg einer Route: seine Länge wird zur Routenlänge addiert und
	 * seine Ausdehnung zur Ausdehnung der Route.
	 * @param routeOsmId OSM ID der Routenrelation
	 * @param marker Wegverlauf
	 * @param route Datensatz der Route
	 */
	public static synchronized void registerRouteLocation(long routeOsmId, WayMarker marker, Route route) {
		if (marker.isEmpty()) {
			return;
		}
		RouteGeometry geo = routes.get(route.id);
		if (geo == null) {
			geo = new RouteGeometry();
			routes.put(route.id, geo);
		}
		double[] box = { 0, 0, 1000, -1000, 1000, -1000 };
		marker.getArea(box);
		double dist = marker.getDistance();
		// A way is recognised by its length and box. Two different ways with equal length and box
		// are counted once.
		String part = dist + "/" + box[2] + "/" + box[3] + "/" + box[4] + "/" + box[5];
		if (!geo.parts.add(part)) {
			return; // derselbe Weg (z.B. aus überlappender Region) schon gezählt
		}
		geo.distance += dist;
		geo.box[2] = Math.min(geo.box[2], box[2]);
		geo.box[3] = Math.max(geo.box[3], box[3]);
		geo.box[4] = Math.min(geo.box[4], box[4]);
		geo.box[5] = Math.max(geo.box[5], box[5]);
	}

	/**
	 * Schreibt die Ergebnisse: die Tag-Statistik ersetzt den Inhalt der Tabelle "Statistik"
	 * (nur wenn aktiv), Länge und Ausdehnung werden in die erfassten Routen eingetragen.
	 */
	public static synchronized void save() {
		if (active) {
			try {
				MapComposer.tblStatistic.clear();
				View<Statistic> view = MapComposer.tblStatistic.getAccessView();
				for (TagCount counter : tags.values()) {
					for (Map.Entry<String, long[]> entry : counter.values.entrySet()) {
						Statistic stat = view.create();
						stat.topo.set(counter.topo);
						stat.tag = counter.tag;
						stat.value = entry.getKey();
						stat.count = entry.getValue()[0];
						stat.update();
					}
				}
			}
			catch (RuntimeException ex) {
				Log.log("saving tag statistics", ex);
			}
		}
		// Route geometry is written even when the tag statistics are off.
		if (!routes.isEmpty()) {
			try {
				View<Route> view = MapComposer.tblRoute.getAccessView();
				for (Map.Entry<Long, RouteGeometry> entry : routes.entrySet()) {
					Route route = view.gotoID(entry.getKey());
					// Routes deleted since they were registered are skipped.
					if (route == null) {
						continue;
					}
					RouteGeometry geo = entry.getValue();
					route.lock();
					route.distance = Math.round(geo.distance);
					route.latMin = geo.box[2];
					route.latMax = geo.box[3];
					route.lonMin = geo.box[4];
					route.lonMax = geo.box[5];
					route.update();
				}
			}
			catch (RuntimeException ex) {
				Log.log("saving route geometry", ex);
			}
		}
		// compounds and active are kept. Another save while active still clears the table
		// "Statistik" and then writes nothing into it.
		tags.clear();
		routes.clear();
	}
}
