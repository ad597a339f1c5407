/*
 * Writes search_map.php, a PHP array that maps each "tag/value" key to an icon name and a level
 * derived from the rule's zoom. start opens the file and writes the array head, and each
 * generateRenderRule call appends entries. end closes the array and the writer, so the hooks must
 * run in that order.
 */
package nop.osmc.generator.simple;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import nop.Log;
import nop.osmc.Dir;
import nop.osmc.edit.Customization;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;

/**
 * Creates a web server configuration file for the search feature used to map a unique feature to style
 * and level (object density).
 */
public class SearchMapper extends RuleMapper
{
	PrintWriter writer;
	
	@Override
	protected boolean start() throws Exception
	{
		style = Dir.getWebFile("search_map.php");
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(style), 10000);
		writer = new PrintWriter(out);
		
		writer.println("$items = array(");
		return true;
	}

	@Override
	protected boolean end() throws Exception
	{
		writer.println(");");
	 	writer.close();

	 	return true;
	}
	
	@Override
	protected void generateRenderRule(HashMap<String, String> combo, HashMap<String, String[]> multi, MapRule rule, int lvl) throws Exception
	{
		if (rule == null || combo.isEmpty())
			return;

		MapItem render = rule.garmin.getRecord();
		if (render == null)
		{
			Log.error("invalid map item for " + rule);
			return;
		}
		
		// A single empty value suppresses every entry for this rule.
		for (String val: combo.values())
			if (val.length() == 0)
				return;
		
		String multiTag = null;
		// With no alternatives, the one-slot array holds null, so the loop writes one entry per
		// combo pair. With one alternative tag, its values replace the combo entries; two or more
		// alternative tags produce nothing.
		String[] values = new String[1];
		if (multi != null && !multi.isEmpty())
		{
			if (multi.size() > 1)
			{
				System.out.println("conditions with multiple regexes cannot be transposed");
				return;
			}
			
			multiTag = (String) multi.keySet().toArray()[0];
			values = multi.get(multiTag);
		}
		
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null)
				condition(multiTag, values[i], rule, render);
			else 
				for (Map.Entry<String, String> entry: combo.entrySet())
					condition(entry.getKey(), entry.getValue(), rule, render);
		}
	}
	
	
	private void condition(String tag, String value, MapRule rule, MapItem render)
	{
		writer.print("\"");
		writer.print(tag);
		writer.print("/");
		writer.print(value);
		writer.print("\" => array( ");
		
		// Customization ID 1 writes the "<line>" marker, ICON writes the item's icon file, and
		// anything else writes generic.png.
		switch ((int) render.customize.getID())
		{
		case 1:
			writer.print("\"<line>\"");
			break;
		case Customization.ICON:
			writer.print("\"");
			writer.print(render.icon);
			writer.print("\"");
			break;
		default:
			writer.print("\"generic.png\"");		
		}
		
		writer.print(", ");
		// The level is zoom minus 6, so zoom 14 gives 8.
		writer.print(rule.zoom - 6L);
		writer.println(" ),");
	}
}
