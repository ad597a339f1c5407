/*
 * Writes the mkgmap points, lines and polygons style files from the active MapRule records, one
 * file per topology class. generate first creates the style directory with a version file if it is
 * missing, then renumbers the order of every rule. It then narrows the MapComposer.mr view by
 * topology for each file in turn and stops at the first failure. The polygons file gets an extra
 * natural=sea rule when the profile enables coastlines.
 */
package nop.osmc.generator.garmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import nop.Log;
import nop.ndsc.NDSC;
import nop.ndsc.View;
import nop.ndsc.view.Condition;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Profile;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;

/**
 * Generates the style files for the mkgmap command.
 */
public class StyleMapper
{
  /**
   * Generates all style files for points, lines and polygons.
   * @param styleDir
   * @return true if done
   */
  public boolean generate(File styleDir, Profile p)
  {
	boolean ok = true;
	if (!styleDir.exists())
	  ok = createStyle(styleDir);
	
	if (ok)
	{
	  View<MapRule> vr = MapComposer.mr;
	  vr.setIndex(MapRule.SORT_ORDER);
	  MapComposer.mr.setEditable(true);
	  // Editing is enabled only for the renumbering, which runs over the unfiltered view before
	  // the active and topology filters are applied.
	  resortOrder();
	  MapComposer.mr.setEditable(false);
	  vr.clearFilter();
	  vr.addFilter("active", true);
	  vr.addFilter("topo", Condition.EQUAL, TopoClass.POINT);
	  ok = generateStyle(vr, new File(styleDir, "points"), false);
	  
	  if (ok)
	  {
		vr.undoFilter();
		vr.addFilter("topo", Condition.EQUAL, TopoClass.LINE);
		ok = generateStyle(vr, new File(styleDir, "lines"), false);
	  }
	  
	  if (ok)
	  {
		vr.undoFilter();
		vr.addFilter("topo", Condition.EQUAL, TopoClass.POLYGON);
		ok = generateStyle(vr, new File(styleDir, "polygons"), p.coastlines);
	  }
	}
	return ok;
  }
  /**
   * Generate style file from current filter
   * @param vr
   * @param file
   * @param seaHack if true, a rule for natural=sea is added
   * @return true if the file was written
   */
  private boolean generateStyle(View<MapRule>vr, File file, boolean seaHack)
  {
	boolean isRouting = NDSC.config.isTrue("routing", false);
	try
	{
	  PrintStream out = new PrintStream(new FileOutputStream(file), true, "UTF8");
	  if (seaHack)
		out.println("natural=sea { add mkgmap:skipSizeFilter=true } [0x3C resolution 10]");
	  MapRule rule = vr.goTop();
	  while (!vr.eof())
	  {
		MapItem garmin =  rule.garmin.getRecord();
		// Rules without a Garmin item, or whose type ID is ff, are skipped without output.
		if (garmin != null && garmin.typeID.compareToIgnoreCase("ff") != 0)
		{
		  // Unusable items are not written, and their rule is marked with colorIndex 1; a later
		  // run that writes the rule resets the mark to 0 below.
		  if (!garmin.usable)
		  {
			rule.colorIndex = 1;
			rule.update();
		  } else
		  {
			// Each written line has the form tag='value' {actions} [0xID resolution zoom]; e.g.
			// tag highway, value primary, getGarminID returning 2 and zoom 20 give
			// highway='primary' [0x2 resolution 20].
			out.print(rule.tag);
			out.print("='");
			out.print(rule.getSizedValue());
			out.print("' ");
			Layer layer =  rule.layer.getRecord(); 
			if (layer != null && !layer.customize.isEmpty())
			{
			  out.print("{ ");
			  out.print(" name '${name}'; ");
			  out.print(" add mkgmap:phone= '${phone}' | '${contact:phone}' | '${website}' | '${contact:website}' | '${url}'; ");
			  out.print(" }");
			} else if (rule.tag.equals("route_text"))
				out.print("{ name '${name}'; }");
			else if (layer == null && rule.tag.equals("contour_ext"))
			  out.print("{ name '${name}'; }");
			out.print(" [0x");
			out.print(garmin.getGarminID());
			if (isRouting)
			{
			  printRouteInfo(out, "road_class", rule.roadClass.getID());
			  printRouteInfo(out, "road_speed", rule.roadSpeed.getID());
			}
			out.print(" resolution ");
			// Type 1E is written two resolution levels finer than the rule zoom; e.g. zoom 20
			// becomes 22.
			if (garmin.typeID.equalsIgnoreCase("1E"))
			  out.print(rule.zoom + 2);
			else
			  out.print(rule.zoom);
			out.println("]");
			if (rule.colorIndex == 1)
			{
			  rule.colorIndex = 0;
			  rule.update();
			}
		  }
		}
		rule = vr.skip();
	  }
	  out.close();
	  return true;
	} catch (IOException e)
	{
	  Log.log("writing style file " + file, e);
	  return false;
	}
  }
  
  private void printRouteInfo(PrintStream out, String name, long id)
  {
	if (id == 0)
	  return;  // no routing info available
	out.print(" ");
	out.print(name);
	out.print("=");
	// E.g. a stored road class of 3 is printed as road_class=2, and a stored 0 prints nothing.
	out.print(id - 1);  //  database 0-based for no value and displays 1-based
  }
  
  private boolean createStyle(File styleDir)
  {
	// Only a newly created directory gets a version file containing 0; if mkdirs fails, an error
	// is logged and false is returned.
	if (styleDir.mkdirs())
	{
	  try
	  {
		FileWriter out = new FileWriter(new File(styleDir, "version"));
		out.write("0\n");
		out.close();
		return true;
	  } catch (Exception e)
	  {
		Log.log("writing version file", e);
		return false;
	  }
	}
	Log.error("Cannot create style dir " + styleDir);
	return false;
  }
  
  /**
   * Resort MapRule
   */
  private void resortOrder()
  {
	// Change notification is off while every rule, in SORT_ORDER index order, gets the consecutive
	// order values 1, 2, 3 and so on.
	MapComposer.tblMapRule.enableNotification(false);
	long order = 1;
	MapComposer.mr.clearFilter();
	MapRule item = MapComposer.mr.goTop();
	while (!MapComposer.mr.eof())
	{
	  item.order = order++;
	  item.update();
	  item = MapComposer.mr.skip();
	}
	MapComposer.tblMapRule.enableNotification(true);	  
  }

}
