/*
 * Turns the conversion records and active map rules held by MapComposer into a generator-specific
 * rule file, with subclasses supplying the format. generate calls start, then generateRenderRule
 * for each derived tag combination, then end. analyzeConditions splits conversion conditions into
 * exact values and alternative lists. It shares the tag and value fields with detectBoolean, which
 * can narrow a yes/no alternative to one value.
 */
package nop.osmc.generator.simple;

import java.io.File;
import java.util.HashMap;

import nop.Log;
import nop.ndsc.view.Condition;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.edit.convert.MatchRule;

/**
 * Maps map conversion and style rules to generator specific configuration files.
 */
abstract public class RuleMapper
{
	protected File dir;
	protected File style;

	/** Generates the search or render rule files. */
	public boolean generate()
	{
		// Exceptions are logged and give false; if start returns false, end is skipped but true is
		// still returned.
		try
		{
			if (start())
			{
				Conversion conv = MapComposer.co.goTop();
				while (!MapComposer.co.eof())
				{
					if (conv.forNode || conv.forWay)
					{
						HashMap<String, String> combo = new HashMap<String, String>();
						HashMap<String, String[]> multi = new HashMap<String, String[]>();
						conv.prepare(null);
						analyzeConditions(conv, combo, multi);

						boolean assumeNode = (!conv.forNode && !conv.forWay);
						for (int i = 0; i < conv.actions.size(); i++)
						{
							ConvertAction action = conv.actions.get(i);
							MapRule rule = null;
							// OUTLINE renders the rule the action refers to; ADD_TAG and
							// REPLACE_TAG look up an active rule for the produced tag and value.
							switch ((int) action.action.getID())
							{
							case ConvertAction.Type.OUTLINE:
								rule = (MapRule) action.rule.getRecord();
								generateRenderRule(combo, multi, rule, assumeNode ? 1 : -1);
								break;
	
							case ConvertAction.Type.ADD_TAG:
							case ConvertAction.Type.REPLACE_TAG:
								rule = searchRule(action.tag, action.value, conv.forNode);
								if (rule == null) 
									Log.error("Action rule not found: " + action.tag + "=" + action.value);

								generateRenderRule(combo, multi, rule, 0);
								break;
							}
						}
					}
						
					conv = MapComposer.co.skip();
				}
	
				// The second pass renders each remaining active rule on its own, with its own tag
				// and value as the only combination.
				MapComposer.mr.setFilter("active", true);
				MapComposer.mr.addFilter("tag", Condition.NOT_EQUAL, "route_", false);
				MapComposer.mr.addFilter("tag", Condition.NOT_EQUAL, "map_overlay", false);
				MapRule rule = MapComposer.mr.goTop();
				while (!MapComposer.mr.eof())
				{
					HashMap<String, String> combo = new HashMap<String, String>();
					combo.put(rule.tag, rule.value);
					generateRenderRule(combo, null, rule, 0);
	
					rule = MapComposer.mr.skip();
				}
		
				end();
			}

			return true;
		}
		catch (Exception e)
		{
			Log.log("starting rule set creation", e);
			return false;
		}
	}
	
	protected abstract boolean start() throws Exception;
	protected abstract void generateRenderRule(HashMap<String, String> combo, HashMap<String, String[]> multi, MapRule rule, int lvl) throws Exception;
	protected abstract boolean end() throws Exception;
	
	private String tag; 
	private String value;
	/**
	 * Later conditions on the same tag overwrite earlier ones; route markers and other condition
	 * types are dropped.
	 */
	private void analyzeConditions(Conversion conv, HashMap<String, String> combo, HashMap<String, String[]> multi)
	{
		for (int i = 0; i < conv.conditions.size(); i++)
		{
			ConvertRule convRule = conv.conditions.get(i);
			tag = convRule.tag;
			value = convRule.value;
			// Runs before the checks below because it may replace value: REGEX "yes|designated"
			// becomes "yes", which then lands in combo.
			boolean isBool = detectBoolean(convRule);

			if (MapRule.isRouteMarker(tag))
				continue;
			
			if (convRule.condition.equals(MatchRule.Type.REGEX) && value.indexOf("|") >= 0)
			{
				// For "a|b|c", multi maps the tag to {a, b, c}.
				String[] values = value.split("\\|");
				multi.put(tag, values);
			}
			else if (convRule.condition.equals(MatchRule.Type.EQUAL) || convRule.condition.equals(MatchRule.Type.PRESENT) || isBool)
				combo.put(tag, value);
		}
	}
	
	/** Reduces an alternative list containing "yes" or "no" to that single value. */
	private boolean detectBoolean(ConvertRule convRule)
	{
		if (convRule.condition.equals(MatchRule.Type.REGEX) && value.indexOf("|") >= 0)
		{
			// The word must be a whole alternative: in "permissive|no", "no" is found at 11 after
			// a '|' and ends at length 13, so value becomes "no".
			int pos = value.indexOf("yes");
			if (pos >= 0 && (pos == 0 || value.charAt(pos - 1) == '|') && 
							(pos + 3 >= value.length() || value.charAt(pos + 3) == '|'))
			{
				value = "yes";
				return true;
			}
			
			pos = value.indexOf("no");
			if (pos >= 0 && (pos == 0 || value.charAt(pos - 1) == '|') && 
							(pos + 2 >= value.length() || value.charAt(pos + 2) == '|'))
			{
				value = "no";
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the first active rule with a garmin item, a matching topology class and equal tag
	 * and value, or null.
	 */
	private MapRule searchRule(String tag, String value, boolean point)
	{
		MapRule rule = MapComposer.mr.goTop();
		while (!MapComposer.mr.eof())
		{
			if (!rule.garmin.isEmpty() && rule.active
				&& (point && rule.topo.getID() == TopoClass.POINT || !point && rule.topo.getID() != TopoClass.POINT)
				&& rule.tag.equals(tag) && rule.value.equals(value))
				return rule;
			rule = MapComposer.mr.skip();
		}
		
		return null;
	}
}
