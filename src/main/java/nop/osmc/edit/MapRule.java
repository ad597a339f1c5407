/*
 * Holds one rule that maps an OSM tag and value, for a given topology, to a linked map object with
 * its style, layer, zoom, size limit and routing settings, and declares the stored fields and
 * indexes for it. The two static find methods walk the shared rule table MapComposer.mr from the
 * top in its current order and return the first rule that passes every filter, so the order of the
 * rules decides which one wins. Both move that table's cursor. The size-aware lookup also rewrites
 * the matched tag on the element.
 */
package nop.osmc.edit;

import java.awt.Color;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldLinked;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osm.NodeStore;
import nop.osm.OSMElement;
import nop.osm.OSMWay;
import nop.osmc.MapComposer;
import nop.osmc.Options;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.garmin.RoadClass;
import nop.osmc.edit.garmin.RoadSpeed;
import nop.tool.OrderHandler;
import nop.tool.OrderedRecord;

/**
 * Rule for translating OSM tags to garmin objects and style description.
 */
public class MapRule extends Record implements OrderedRecord {
	public static final String MAP_BACKGROUND = "map_background";
	public static final String ROUTE_OUTLINE = "route_outline";
	public static final String ROUTE_HORSE_OUTLINE = "route_horse_outline";
	public static final String ROUTE_MARKER = "route_marker";
	public static final String ROUTE_SHIELD = "route_base";
	public static final String ROUTE_TEXT = "route_text";
	public static final String OVERLAY_MARKER = "map_overlay";
	/**
	 * Shared by every rule; setNextOrder hands it the rule table so it can assign the evaluation
	 * position.
	 */
	public static final OrderHandler orderHandler = new OrderHandler();
	public Choice topo = new Choice(new TopoClass());
	public String tag;					// tag name
	public String value;				// with this real value
	public Link<MapItem> garmin = new Link<>();	// result: garmin object
	public long zoom;	// zoom level on which to show this object
	/**
	 * Evaluation position; the "Auswertungsreihenfolge" index sorts on it, and the zoom and layer
	 * indexes use it as their second key.
	 */
	public long order;  // 1...n

	public boolean active;
	public String render;
	public String icon;
	/**
	 * Both colors start as white; the FieldLinked entries in define take them from the linked map
	 * object.
	 */
	public Color frontColor = new Color(0xffffff);	// [0 ... 0xffffff]
	public Color backColor = new Color(0xffffff);	// [0 ... 0xffffff]
	public Link<Layer> layer = new Link<>();

	public Choice sizeRule;
	public long limit;
	public Choice roadClass;
	public Choice roadSpeed;
	public Choice autoIcon;
	public String dummy;

	public static final int SORT_ORDER = 1;
	public static final int SORT_TAGS = 4;


	/**
	 * Choice ids line up with the labels passed to super, so id 1 shows " > " and id 2 shows " <
	 * ".
	 */
	public static class SizeCompare extends ChoiceDef {
		public static final int NONE = 0;
		public static final int LARGER = 1;
		public static final int SMALLER = 2;

		public SizeCompare() {
			super(new String[]{" ", " > ", " < "});
		}
	}

	/**
	 * Ids 0 to 3 line up with the labels; find(boolean, String, String) uses an empty choice to
	 * tell ordinary point rules from point rules that also serve areas.
	 */
	public static class AreaIcon extends ChoiceDef {
		public static final int NONE = 0;
		public static final int ALL = 1;
		public static final int PUBLIC = 2; 
		public static final int NAMED = 3;

		public AreaIcon() {
			super(new String[] { " ", "alle", "öffentlich", "benannt" });
		}
	}

	/**
	 * New rules start at zoom 22 and active; the Choice members need their definitions before any
	 * field is bound to them.
	 */
	public MapRule() {
		super();
		zoom = 22;
		active = true;
		sizeRule = new Choice(new SizeCompare());
		roadClass = new Choice(new RoadClass());
		roadSpeed = new Choice(new RoadSpeed());
		autoIcon = new Choice(new AreaIcon());
	}

	public void define() throws NoSuchFieldException,
			IllegalAccessException {

		// With routing off, the road class and speed fields are still stored but are left out of
		// the list view.
		int routeFlag = 0;
		if (!Options.doRouting()) {
			routeFlag = FieldFlags.NO_LIST;
		}
		addFieldList(new FieldBase[] {
				new FieldChoice("topo", "Topo"),
				new FieldString("tag", "Tag", FieldFlags.REQUIRED),
				new FieldString("value", "Value", FieldFlags.REQUIRED),
				new FieldLink("garmin", "Objekt", "GarminItem", "tooltip", FieldFlags.REQUIRED),
				new FieldLong("zoom", "Zoom", FieldFlags.REQUIRED),
				new FieldLong("order", "Reihenfolge", FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
				new FieldString("dummy", "--", FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
				new FieldSwitch("active", "Aktiv"),
				new FieldLinked("render", "Darstellung", "garmin", "comment", FieldFlags.NO_SHOW),
				new FieldLinked("icon", "Icon", "garmin", "icon", FieldFlags.NO_SHOW),
				new FieldLinked("frontColor", "LF", "garmin", "frontColor", FieldFlags.NO_SHOW),
				new FieldLinked("backColor", "RF", "garmin", "backColor", FieldFlags.NO_SHOW),
				new FieldLink("layer", "Layer", "Layer", "name"),
				new FieldChoice("sizeRule", "vgl."),
				new FieldLong("limit", "Limit", FieldFlags.HIDE_ZERO),
				new FieldChoice("roadClass", "Klasse", routeFlag),
				new FieldChoice("roadSpeed", "Tempo", routeFlag),
				new FieldChoice("autoIcon", "Fläche"),
				} );
		// The tag index keys on tag and value, so several rules for the same pair sort next to
		// each other.
		addIndexList(new Index[] { 
				new Index("Auswertungsreihenfolge", "order"),
				new Index("nach Zoom", new String[] { "zoom", "order" }),
				new Index("nach Layer", new String[] { "layer", "order" }),
				new Index("nach Tags", new String[] { "tag", "value"}), 
				new Index("nach Garmin Objekt", "garmin") 
		});
	}
	
	public String toString() {
		return topo.get() + ": " + tag + "=" + value;
	}

	public void setNextOrder() {
		orderHandler.setNextOrder(this, MapComposer.mr);
	}

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}

	/**
	 * Only the route marker and overlay marker names count here; the editor locks the topology and
	 * tag of such rules.
	 */
	public static boolean isSpecial(String tag) {
		return tag.equals(ROUTE_MARKER)
				|| tag.equals(OVERLAY_MARKER);
	}

	/**
	 * Padding the joined names and the probe with spaces makes only whole names match:
	 * "route_text" is found, but "route" is not, even though it is part of several names.
	 */
	public static boolean isRouteMarker(String tag) {
		return (" " + MapRule.MAP_BACKGROUND + " "
				+ MapRule.ROUTE_OUTLINE + " "
				+ MapRule.ROUTE_HORSE_OUTLINE + " "
				+ MapRule.ROUTE_MARKER + " "
				+ MapRule.ROUTE_SHIELD + " "
				+ MapRule.ROUTE_TEXT + " "
				).indexOf(" " + tag + " ") >= 0;
	}

	/**
	 * With rule LARGER, value "forest" and limit 5000 this yields "forest_LARGE_5000"; with no
	 * comparison the plain value comes back.
	 */
	public String getSizedValue() {
		switch((int) sizeRule.getID()) {
			case SizeCompare.LARGER: return value + "_LARGE_" + limit;
			case SizeCompare.SMALLER: return value + "_SMALL_" + limit;
			default: return value;
		}
	}

	/**
	 * Rules are tried from the top of MapComposer.mr. Those with no map object, inactive rules and
	 * rules whose topology does not fit the element are skipped. The element counts as a point
	 * when its type is 0.
	 */
	public static MapRule find(OSMElement item, NodeStore data, boolean isMultiPoly) {
		boolean point = item.isType(0);
		MapRule rule = MapComposer.mr.goTop();
		while (!MapComposer.mr.eof()) {
			if (rule.garmin.isEmpty())
				; // results must be mapped 
			else if (!rule.active)
				; // not active
			else if (point && rule.topo.getID() != TopoClass.POINT) 
				; // no node
			else if (!point && rule.topo.getID() == TopoClass.POINT)
				; // there is a node 
			else {
				// A missing tag gives null and never matches, so rules for other tags fall through
				// to the next rule.
				String value = item.getTag(rule.tag); 
				if (value != null && rule.value.equals(value)) {
					long size = 0;
					long sizeRule = rule.sizeRule.getID();
					// Points and rules without a size comparison match on tag and value alone.
					if (sizeRule == SizeCompare.NONE || point)
						return rule;
					else if (data == null || isMultiPoly)
						; // no size available
					else {
						// Only non-point elements reach this branch, so the cast to OSMWay relies
						// on them being ways; without data, or for a multipolygon, the rule is
						// skipped and the scan goes on.
						if (size == 0)
							size = ((OSMWay)item).getMapSize(data);
						// Both bounds are inclusive: with limit 5000 a size of exactly 5000 passes
						// both LARGER and SMALLER.
						if ((sizeRule == SizeCompare.LARGER && size >= rule.limit) ||
								(sizeRule == SizeCompare.SMALLER && size <= rule.limit)) {
							// The element's tag is replaced with the sized value, so later reads
							// of this tag see, for example, "forest_LARGE_5000" and not "forest".
							item.setTag(rule.tag, rule.getSizedValue());
							return rule;
						}
					}
				}
			}
			rule = MapComposer.mr.skip();
		}
		return null;
	}

	/**
	 * Looks up by tag and value alone and never returns a rule that has a size comparison. An area
	 * query can still match a point rule when its area icon choice is set.
	 */
	public static MapRule find(boolean point, String tag, String value) {
		MapRule rule = MapComposer.mr.goTop();
		while (!MapComposer.mr.eof()) {
			// An empty value string matches a rule whose value is also empty, because the
			// comparison is plain equals.
			if (rule.garmin.isEmpty())
				; // results must be mapped 
			else if (!rule.active)
				; // not active
			else if (point && rule.topo.getID() != TopoClass.POINT)
				; // no point object 
			else if (!point && rule.topo.getID() == TopoClass.POINT
					&& rule.autoIcon.isEmpty())
				; // point object
			else if (!rule.tag.equals(tag)) 
				; // no tag
			else if (!rule.value.equals(value))
				; // no value
			else if (rule.sizeRule.isEmpty())
				return rule;
			rule = MapComposer.mr.skip();
		}
		return null;
	}
}
