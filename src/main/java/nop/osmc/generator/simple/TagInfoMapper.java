/*
 * Collects the tag keys and values used by active map rules and by conversion conditions, notes
 * which object types each applies to, and writes them as taginfo.json. readTags fills the tags map
 * through count, keyed by "tag|value", or "tag|all" when the value is null. writeTags then
 * serializes every collected TagInfo, so generate runs them in that order. Each TagInfo keeps a
 * bitmask whose bit positions index the node, area, way and relation names.
 */
package nop.osmc.generator.simple;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import nop.ndsc.view.Condition;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.edit.convert.MatchRule;

/**
 * Creates a tag info JSON for use with the osm taginfo project.
 */
public class TagInfoMapper
{
	/**
	 * Maps each key to its entry; a repeat of the same key only adds object type bits.
	 */
	HashMap<String, TagInfo> tags = new HashMap<String, TagInfo>();
	
	public void readTags()
	{
		MapComposer.mr.setFilter("active", true);
		MapRule rule = MapComposer.mr.goTop();
		while (!MapComposer.mr.eof())
		{
			if (!MapRule.isRouteMarker(rule.tag) && !rule.tag.equals("map_overlay"))
				count(rule.tag, rule.value, (int) rule.topo.getID());

			rule = MapComposer.mr.skip();
		}
		
		// Active point rules whose autoIcon is not NONE are counted again with the POLYGON object
		// type.
		MapComposer.mr.setFilter("topo", TopoClass.POINT);
		MapComposer.mr.addFilter("autoIcon", Condition.NOT_EQUAL, MapRule.AreaIcon.NONE);
		MapComposer.mr.addFilter("active", true);
		MapRule iconRule = MapComposer.mr.goTop();
		while (!MapComposer.mr.eof())
		{
			count(iconRule.tag, iconRule.value, TopoClass.POLYGON);
			iconRule = MapComposer.mr.skip();
		}
		
		// Fixed keys are added regardless of the rules; object 3 selects the "relation" name in
		// TagInfo.
		count("type", null, 3);
		count("route", null, 3);
		count("multipolygon", null, 3);
		count("osmc:name", null, 3);
		count("name", null, TopoClass.POLYGON);
		count("name", null, TopoClass.LINE);
		count("name", null, TopoClass.POINT);
		count("symbol", null, 3);
		count("ref", null, 3);
		count("wiki:symbol", null, 3);
		count("osmc:symbol", null, 3);
		count("network", null, 3);
		count("distance", null, 3);
		count("operator", null, 3);
		count("description", null, 3);
		count("bridge", "yes", TopoClass.LINE);
		count("tunnel", "yes", TopoClass.LINE);
		count("tel", null, TopoClass.POINT);
		count("phone", null, TopoClass.POINT);
		count("telephone", null, TopoClass.POINT);
		count("fax", null, TopoClass.POINT);
		count("url", null, TopoClass.POINT);
		count("wiki", null, TopoClass.POINT);
		count("website", null, TopoClass.POINT);
		count("opening_hours", null, TopoClass.POINT);
		count("description", null, TopoClass.POINT);
		
		MapComposer.co.clearFilter();
		Conversion conv = MapComposer.co.goTop();
		while (!MapComposer.co.eof())
		{
			if (conv.forNode || conv.forWay)
			{
				// process rule only if no action exists which excludes the tag
				boolean process  = true;
				MapComposer.ca.setFilter("conversion", conv.id);
				ConvertAction act = MapComposer.ca.goTop();
				// The scan stops at the first REMOVE_OBJECT or REMOVE_TAG action, which excludes
				// the whole conversion.
				while (!MapComposer.ca.eof() && process)
				{
					if (act.action.equals(ConvertAction.Type.REMOVE_OBJECT) || act.action.equals(ConvertAction.Type.REMOVE_TAG))
						process = false;
					act  = MapComposer.ca.skip();
				}
				
				if (process)
				{
					MapComposer.cr.setFilter("conversion", conv.id);
					ConvertRule match = MapComposer.cr.goTop();
					while (!MapComposer.cr.eof())
					{
						switch ((int) match.condition.getID())
						{
						case MatchRule.Type.EQUAL:
						case MatchRule.Type.NOT_EQUAL:
							countRule(match.tag, match.value, conv.forNode, conv.forWay);
							break;
			
						case MatchRule.Type.REGEX:
						case MatchRule.Type.NOT_REGEX:
							// Alternatives are counted one by one with their ^ and $ anchors
							// removed, so "^yes$|^no$" gives yes and no.
							String[] parts = match.value.split("\\|");
							for (String part: parts)
								countRule(match.tag, part.replaceAll("\\$", "").replaceAll("\\^", ""), conv.forNode, conv.forWay);
							break;
							
						case MatchRule.Type.PRESENT:
							countRule(match.tag, null, conv.forNode, conv.forWay);
							break;
							
						}
						
						match = MapComposer.cr.skip();
					}
				}
			}
			
			conv = MapComposer.co.skip();
		}
	}
	
	/**
	 * The ele value is dropped, so it is counted as "ele|all". Node conditions count as POINT and
	 * way conditions as LINE, and a conversion covering both counts as both.
	 */
	private void countRule(String tag, String value, boolean forNode, boolean forWay)
	{
		if (tag.equals("ele"))
			value = null;
		
		if (forNode)
			count(tag, value, TopoClass.POINT);

		if (forWay)
			count(tag, value, TopoClass.LINE);
	}
	
	public void writeTags()
	{
		try
		{
			// Written to taginfo.json in the working directory. Entries follow HashMap order,
			// which is unspecified, and are joined by a comma and newline, with none before the
			// first.
			PrintWriter out = new PrintWriter(new FileWriter("taginfo.json"));
			
			out.println("{\"tags\": [");
			String separator = "";
			for (TagInfo info: tags.values())
			{
				out.print(separator);
				info.write(out);
				separator = ",\n";
			}
			out.println("\n]}");
			
		 	out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The first sighting creates the entry with this object's bit; later ones OR the bit in, so
	 * duplicates change nothing.
	 */
	private void count(String tag, String value, int object)
	{
		String key;
		if (value != null)
			key = tag + "|" + value;
		else
			key = tag + "|all";
		TagInfo info = tags.get(key);
		if (info == null)
		{
			info = new TagInfo(tag, value, object);
			tags.put(key, info);
		}
		else
			info.count(object);
	}

	public void generate()
	{
		readTags();
		writeTags();
	}

	private static class TagInfo
	{
		/**
		 * Indexed by bit position in objects.
		 */
		static String[] OBJECT_NAMES = new String[] { "\"node\"", "\"area\"", "\"way\"", "\"relation\"" };
		
		String name;
		String value;
		int objects;
		
		public TagInfo(String name, String value, int object)
		{
			this.name = name;
			this.value = value;
			this.objects = 1 << object;
		}
		
		public void count(int object)
		{
			objects |= 1 << object;
		}
		
		public void write(PrintWriter out)
		{
			StringBuilder typeList = new StringBuilder();
			// Lists names for set bits in ascending order, so objects 0b0101 gives "node", "way".
			for (int i = 0; i < 4; i++)
				if ((objects & 1 << i) > 0)
				{
					if (typeList.length() > 0)
						typeList.append(", ");
					typeList.append(OBJECT_NAMES[i]);
				}
			String types = typeList.toString();
			out.print("{ \"key\": \"");
			out.print(name);
			out.print("\",  ");
			// The value field is written only when a value was recorded.
			if (value != null)
			{
				out.print("\"value\": \"");
				out.print(value);
				out.print("\",  ");
			}
			out.print("\"object_types\": [");
			out.print(types);
			out.print("]}");
		}
	}
}
