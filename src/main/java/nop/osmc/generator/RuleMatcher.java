/*
 * Loads the active map rules in sort order, splits them into point rules and the rest, and returns
 * for an element the first rule whose tag and value match. Size-conditioned rules may also rewrite
 * the element's tag.
 */
package nop.osmc.generator;

import java.util.ArrayList;

import nop.Log;
import nop.osm.NodeStore;
import nop.osm.OSMElement;
import nop.osm.OSMWay;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;

public class RuleMatcher {
	ArrayList<MapRule> pointRules = new ArrayList<>();
	ArrayList<MapRule> wayRules = new ArrayList<>();
	
	public RuleMatcher(){
		MapComposer.mr.setFilter("active", true);
		MapComposer.mr.setIndex(MapRule.SORT_ORDER);

		MapRule rule = MapComposer.mr.goTop();

		while (!MapComposer.mr.eof()){
			MapItem render = rule.garmin.getRecord();
			// A rule with a missing or unusable render item is logged but still kept.
			if ((render == null) || !render.usable){
				Log.error("Invalid map item in render rule " + rule);
			}
			if (rule.topo.getID() == TopoClass.POINT){
				pointRules.add(rule);
			} else {
				wayRules.add(rule);
			}
			rule = MapComposer.mr.skip();
		}
	}
	
	public MapRule find(OSMElement item){
		return find(item, null, false);
	}

	public MapRule find(OSMElement item, NodeStore data, boolean isMultiPoly){
		// isType(0) selects the point rules; every other element type uses the way rules.
		if (item.isType(0)){
			return find(item, pointRules, data, isMultiPoly, true);			
		} else {
			return find(item, wayRules, data, isMultiPoly, false);
		}
	}
	
	/**
	 * List order decides, and the first match wins. For non-point elements, size-conditioned rules
	 * are skipped when there is no node data or the element is a multipolygon. The size is
	 * computed once, on the first such rule.
	 */
	public MapRule find(OSMElement item, ArrayList<MapRule> rules, NodeStore data, boolean isMultiPoly, boolean point){
		String value;
		long sizeRule;
		long size = 0;
		
		for (MapRule rule: rules){
			value = item.getTag(rule.tag);
			if (value != null){
				if (rule.value.equals(value)){
					sizeRule = rule.sizeRule.getID();
					if ((sizeRule != 0) && !point){
						if ((data == null) || isMultiPoly){
							continue;
						}
						if (size == 0){
							size = ((OSMWay)item).getMapSize(data);
						}
						// The rule is taken only for LARGER with size below the limit or SMALLER
						// with size above it; for example, LARGER with limit 1000 and size 400 is
						// taken. Any other size mode is always skipped.
						if (!((sizeRule == MapRule.SizeCompare.LARGER) && (size < rule.limit)) && !((sizeRule == MapRule.SizeCompare.SMALLER) && (size > rule.limit))){
							continue;
						}
						item.setTag(rule.tag, rule.getSizedValue());	
					}
					return rule;
				}
			}
		}
		return null;
	}

	/**
	 * Removes only the first way rule with this tag and value.
	 */
	public void removeWayRule(String tag, String value) {
		for (int i = 0; i < wayRules.size(); i++) {
			MapRule rule = wayRules.get(i);
			if (rule.tag.equals(tag) && rule.value.equals(value)) {
				wayRules.remove(i);
				return;
			}
		}
	}
}
