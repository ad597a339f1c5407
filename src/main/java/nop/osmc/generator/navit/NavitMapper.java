/*
 * Translates map rules into Navit configuration. Each rule passed to generateRenderRule writes one
 * or more tag-to-item lines to mapstyle.txt. The first time an item name appears, it also appends
 * itemgra drawing XML to its layer's buffer and records the item under a road profile. start()
 * must run first to build the ordered layer list, the layer lookup and the writer; end() then
 * closes mapstyle.txt and joins road profiles, layer groups and navigation announcements into
 * navit.xml through the template.
 */
package nop.osmc.generator.navit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.NDSC;
import nop.ndsc.table.FieldColor;
import nop.osmc.MapComposer;
import nop.osmc.edit.Customization;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.garmin.RoadSpeed;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.mapnik.LayerType;
import nop.osmc.generator.FileTemplate;
import nop.osmc.generator.garmin.XPMBitmap;
import nop.osmc.generator.simple.IconDescription;
import nop.osmc.generator.simple.RuleMapper;

public class NavitMapper extends RuleMapper
{
	/**
	 * Subtracted from a rule's zoom to get the Navit order, e.g. rule zoom 14 gives order 4.
	 */
	private static final int BASE_ZOOM_OFFSET = 10;
	/**
	 * Orders stay below this; a range reaching it is written open-ended, as "17-".
	 */
	private static final int ZOOM_BORDER = 19;

	PrintWriter out;
	/**
	 * Tells condition() whether to prefix a comma; reset before each mapstyle line.
	 */
	boolean firstCondition;
	/**
	 * Keyed by RoadProfile.getKey(), so rules whose class and speed yield the same weight and
	 * speed share one profile.
	 */
	HashMap<Integer,RoadProfile> roadProfiles;
	/**
	 * Ordered as the layer table; a null entry marks where the foreground layer sat and splits the
	 * graphics output into groups.
	 */
	private ArrayList<NavitLayer> layers;
	private HashMap<Long, NavitLayer> layerLookup;
	/**
	 * Maps an item name to the fingerprint of the first rule that drew it.
	 */
	private HashMap<String, Long> usedItems;
	private File icons;
	private String iconPrefix;
	
	/**
	 * @see nop.osmc.generator.simple.RuleMapper#start()
	 */
	@Override
	protected boolean start() throws Exception 
	{
		layers = new ArrayList<>();
		layerLookup = new HashMap<>();
		
		// insert layers
		MapComposer.mr.clearFilter();
		MapComposer.la.clearFilter();
		MapComposer.la.setIndex(1);
		Layer layer = MapComposer.la.goTop();
		while(MapComposer.la.eof() == false)
		{
			// Only layers below foreground get a buffer; the foreground layer becomes a separator
			// and layers after it in type are not kept.
			if(layer.type.getID() < LayerType.FOREGROUND) {
				NavitLayer nl = new NavitLayer(layer);
				layers.add(nl);
				layerLookup.put(layer.id, nl);
			} else if(layer.type.getID() == LayerType.FOREGROUND) {
				layers.add(null);
			}
			layer = MapComposer.la.skip();
		}
		usedItems = new HashMap<>();
		
		roadProfiles = new HashMap<>();
		dir = new File(NDSC.config.get("navitPath"));
		style = new File(dir, "mapstyle.txt");
		icons = new File(dir, "xpm");
		iconPrefix = NDSC.config.get("navitIcons", "");
		// Opened here because generateRenderRule prints mapstyle lines straight to it.
		out = new PrintWriter(new FileOutputStream(style));
		return true;
	}
	
	/**
	 * @see nop.osmc.generator.simple.RuleMapper#end()
	 */
	@Override
	protected boolean end() throws Exception 
	{
		// Must be closed before out is reassigned to navit.xml below.
		out.close();
		String[] texts = new String[4]; // road profiles, graphics layers, navigation
		texts[0] = createRoadprofiles();
		//TODO clear layer map in Navit
		createGraphicsLayers(texts, 1);
		texts[3] = createNavigation();
		out = new PrintWriter(new FileOutputStream(new File(dir, "navit.xml")));
		FileTemplate.copyTemplate(new File(dir, "navit_template.xml").getPath(), out, texts);
		out.close();
		return true;
	}
	
	/**
	 * A null entry stores the XML gathered so far at the current slot and moves to the next;
	 * layers with no items are left out, and the last group goes to the slot reached last.
	 */
	private void createGraphicsLayers(String[] texts, int index)
	{
		StringBuilder xml = new StringBuilder();
		for (NavitLayer layer : layers) {
			if(layer == null) {
				texts[index] = xml.toString();
				xml.setLength(0);
				++index;
				continue;
			}
			if(layer.isEmpty())
				continue;
			// <layer name="text">
			xml.append("<layer name=\"");
			xml.append(layer.layer.name);
			xml.append("\">\n");
			xml.append(layer.content);
			xml.append("</layer>\n");
		}
		texts[index] = xml.toString();
	}
	
	private String createRoadprofiles() throws IOException
	{
		StringBuilder xml = new StringBuilder();
		// One element per distinct weight/speed pair, in HashMap order, so profile order in the
		// output is not fixed.
		for (RoadProfile profile : roadProfiles.values()) {
			xml.append("<roadprofile item_types=\"");
			xml.append(profile.getElements());
			xml.append("\" speed=\""); // TODO calc by profile, tmc flag & transport mask
			xml.append(profile.speed); //ToDo country specific?
			xml.append("\" route_weight=\""); // TODO overwrite by Entry
			xml.append(profile.weight); //TODO overwrite by Entry
			xml.append("\">\n");
			// Entry i becomes announcement level i; negative distances mean no announcement at
			// that level.
			int[] announcements = RoadSpeed.getRouteAnnounce(profile.speedIndex);
			for(int i=0; i< announcements.length; i++) {
				if(announcements[i] >= 0) {
					xml.append("\t<announcement level=\"");
					xml.append(i);
					xml.append("\" distance_metric=\"");
					xml.append(announcements[i]);
					xml.append("\"/>\n");
					//eg: <announcement level="1" distance_metric="400"/>
					//eg: <announcement level="2" distance_metric="200"/>
				}
			}
			xml.append("</roadprofile>\n");
		}
		return xml.toString();
	}

	private String createNavigation() throws IOException
	{
		// Local set, distinct from the field of the same name; cleared per speed so each announce
		// lists its items once.
		HashSet<String> usedItems = new HashSet<>();
		StringBuilder xml = new StringBuilder();
		xml.append("<navigation>\n");
		// Starts at 1, so speed index 0 gets no announce element.
		for (int i = 1; i < RoadSpeed.routeAnnounce.length; i++) {
			xml.append("<announce type=\"");
			// Replaces the rule filter, which stays set after this method returns.
			MapComposer.mr.setFilter("roadSpeed", i);
			boolean first = true;
			usedItems.clear();
			MapRule rule = MapComposer.mr.goTop();
			while (MapComposer.mr.eof() == false) {
				MapItem item = rule.garmin.getRecord();
				String navitDef = item.navitDef.get();
				if (!usedItems.contains(navitDef)) {
					if (!first)
						xml.append(", ");
					xml.append(navitDef);
					usedItems.add(navitDef);
					first = false;
				}
				rule = MapComposer.mr.skip();
			}
			int[] profile =  RoadSpeed.routeAnnounce[i];
			xml.append("\" level0=\"");
			xml.append(profile[0]);
			xml.append("\" level1=\"");
			xml.append(profile[1]);
			// level0 and level1 are always written; level2 only when nonnegative.
			if (profile[2] >= 0) {
				xml.append("\" level2=\"");
				xml.append(profile[2]);
			}
			xml.append("\" unit=\"m\" />\n");
		}
		xml.append("</navigation>\n");
		return xml.toString();
	}
	
	@Override
	protected void generateRenderRule(HashMap<String, String> combo, HashMap<String, String[]> multi, MapRule rule, int lvl) throws Exception 
	{
		// Nothing is produced for a null rule, an empty combination, or any combination value that
		// is empty.
		if(rule == null || combo.isEmpty())
			return;
		// map Navit node -> Garmin node
		MapItem render = rule.garmin.getRecord();
		if(render == null) {
			Log.error("invalid map item for " + rule);
			return;
		}
		for (String val: combo.values()) {
			if(val.length() == 0)
				return;
		}
		String itemName = render.navitDef.get();
		// The mapstyle line is skipped only for a single condition on an internal-tagged rule with
		// no regex map; graphics are still generated below.
		if(multi != null || combo.size() != 1 || !rule.tag.equals("internal")) {
			// write conditions
			String multiTag = null;
			// A single null value gives exactly one line with just the combo conditions; with a
			// regex map, one line per regex value, each led by that value's condition.
			String[] values = new String[]{null};
			if(multi != null && !multi.isEmpty()) {
				// currently only one multi case processible
				if(multi.size() > 1) {
					System.out.println("conditions with multiple regexes cannot be transposed");
					return;
				}
				multiTag = (String)multi.keySet().toArray()[0];
				values = multi.get(multiTag);
			}
			for (int i = 0; i < values.length; ++i) {
				firstCondition = true;
				// Line format: first character of the topology type name, tab, comma-separated
				// tag=value conditions, tab, item name.
				out.print(TopoClass.getType(rule.topo.getID()).substring(0,1)); // TODO better solution
				out.print("\t");
				if(values[i] != null)
					condition(multiTag, values[i]);
				for (Map.Entry<String, String> pair : combo.entrySet()) {
					condition(pair.getKey(), pair.getValue());
				}
				out.print("\t");
				out.print(itemName);
				out.println();
			}
		} 
		// Later rules with the same item name add only mapstyle lines; their graphics come from
		// the first rule, and a differing zoom, road class or speed is logged.
		Long fp = getFingerprint(rule);
		Long efp = usedItems.get(itemName);
		if(efp != null) {
			if(fp.equals(efp) == false)
				Log.error("Navit object " + itemName + " used with differing fingerprint " + fp + " <- " + efp);
			return;
		}
		usedItems.put(itemName, fp);
		// Road profiles need both a road class and a road speed.
		if(!rule.roadClass.isEmpty() && !rule.roadSpeed.isEmpty()) {
			RoadProfile search = new RoadProfile(rule.roadClass.getID(), rule.roadSpeed.getID());
			RoadProfile profile = roadProfiles.get(search.getKey());
			if(profile == null) {
				profile = search; 
				roadProfiles.put(profile.getKey(), profile);
			}
			profile.add(itemName);
		}
		// The rule's layer must be one registered in start(), that is, below foreground.
		NavitLayer layer = layerLookup.get(rule.layer.getID());
		StringBuilder xml = layer.getXml();
		xml.append("\n\t<!-- " + rule.tag + "=" + rule.value + "-->\n");
		Layer ml = rule.layer.getRecord();
		long zoom = rule.zoom - BASE_ZOOM_OFFSET;
		// Default 100 lies beyond ZOOM_BORDER, so without layer customization lines never get
		// text, and other shapes get their text item at order 100.
		long textZoom = 100; 
		long textFactor = 0;
		if(!ml.customize.isEmpty()) {
			textZoom = zoom + ml.zoomOffset;
			textFactor = ml.zoomFactor;
		}
		// topology 2: line
		if(rule.topo.getID() != TopoClass.LINE) {
			// One open-ended item without text when text starts at order 0, or at the base zoom
			// with no growth.
			if(textZoom == 0 || (textFactor == 0 && textZoom == zoom)) {
				generateItem(rule, render, itemName, xml, zoom, 100, 0, 0);
			} else {
				// Otherwise a textless item up to textZoom-1, then text items: zoom 4, offset 2,
				// factor 1, textSize 8 give 4-5 without text, then single orders 6 to 18 with
				// sizes 8 to 20.
				generateItem(rule, render, itemName, xml, zoom, textZoom - 1, 0, 0);
				if(textFactor == 0) {
					// Constant size: one text item from textZoom on.
					generateItem(rule, render, itemName, xml, textZoom, 100, 0, ml.textSize);
				} else {
					long textSize = ml.textSize;
					for (long z = textZoom; z < ZOOM_BORDER; ++z) {
						generateItem(rule, render, itemName, xml, z, 0, 0, textSize);
						textSize += textFactor;
					}
				}
			}
		} else {
			// Bordered lines advance two orders per item, others one.
			long step = 1;
			if(render.borderWidth > 0)
				step = 2;
			long factor = 0;
			long zText = 0;
			// Example: zoom 5 with a border and no text gives 5-7, 7-9 up to 15-17, then 17- since
			// 19 reaches the border, with zoomIn 0, 2, 4 up to 12.
			for (long z = zoom; z < ZOOM_BORDER; z += step) {
				if(z  >= textZoom)
					zText = ml.textSize + textFactor * (z-textZoom);
				generateItem(rule, render, itemName, xml, z, z+step, factor, zText);
				// zoomIn, which widens the line, grows by step per item, or by textFactor*step
				// once text has started with a nonzero factor.
				if(z >= textZoom && textFactor > 0)
					factor += textFactor * step;
				else
					factor += step;
			}
		}
	}

	/**
	 * Packs zoom, road class and speed, e.g. zoom 14, class 3, speed 5 give 140305; a class or
	 * speed of 100 or more would spill into the next field.
	 */
	private Long getFingerprint(MapRule rule) {
		return rule.zoom * 10000 + rule.roadClass.getID() * 100 + rule.roadSpeed.getID(); 
	}
	
	/**
	 * Writes one itemgra whose order is zoom alone, zoom-zoomTo, or zoom- when zoomTo reaches
	 * ZOOM_BORDER, then the shape elements chosen by topology.
	 */
	private void generateItem(MapRule rule, MapItem render, String itemName, StringBuilder xml, long zoom, long zoomTo, long zoomIn, long textSize)
	{
		// eg: <itemgra item_types="line_largest_area" order="4-20">
		xml.append("\t<itemgra item_types=\"");
		xml.append(itemName);
		xml.append("\" order=\"");
		xml.append(zoom);
		if (zoomTo > zoom) {
			xml.append("-");
			if (zoomTo < ZOOM_BORDER)
				xml.append(zoomTo);
		}
		xml.append("\">\n");
		switch((int)rule.topo.getID()) {
			case TopoClass.POINT: // point
				pointRule(xml, rule, render, textSize);
				break;
			case TopoClass.POLYGON: // polygon
				polyRule(xml, render, textSize);
				break;
			case TopoClass.LINE: // line
				lineRule(xml, render, zoomIn, textSize);
				break;
		}
		xml.append("\t</itemgra>\n");
	}

	private void pointRule(StringBuilder xml, MapRule rule, MapItem render, long textSize) {
		if(render.customize.equals(Customization.ICON)) {
			IconDescription icon = IconDescription.load(render.icon);
			if(icon != null) {
				File src = new File(icon.getPath());
				File dst = new File(icons, src.getName());
				// With handyIcons the icon is redrawn at twice its width and height and written as
				// PNG under the source file name; otherwise it is copied unchanged.
				if(NDSC.config.isTrue("handyIcons")) {
					ImageIcon ii = new ImageIcon(src.getPath()); // wait for loading
					int w = (ii.getIconWidth() * 2);
					int h = (ii.getIconHeight() * 2);
					BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = (Graphics2D) img.getGraphics();
					g.setColor(new Color(100, 100, 100, 0));
					g.drawRect(0, 0, w, h);
					g.drawImage(ii.getImage(), 0, 0, w, h, null);
					try {
						ImageIO.write(img, "png", dst);
					} catch (IOException e) {
						// Wrapped so the failure can leave this method, which declares no checked
						// exceptions.
						throw new UncheckedIOException(e);
					}
				} else {
					NopUtil.copyFile(src, dst); //TODO correct scaling
				}
				xml.append("\t\t<icon src=\"");
				// The src attribute is the configured prefix plus the icon name, not the copied
				// file's path.
				xml.append(iconPrefix);
				xml.append(render.icon);
				xml.append("\"/>\n");
				// Text is attached as a zero-radius circle carrying only a text size.
				if(textSize > 0) {
					xml.append("\t\t<circle color=\"#000000\" radius=\"0\" text_size=\"");
					xml.append(textSize);
					xml.append("\"/>\n");
				}
			} else {
				// Icon not found: a magenta placeholder circle is written instead.
				xml.append("<circle color=\"#FF00FF\" radius=\"5\" text_size=\"7\"/>");
			}
		} else {
			// Plain points always get a black radius 5 circle, with a text size that may be 0.
			xml.append("\t\t<circle color=\"#000000\" radius=\"5\" text_size=\"");
			xml.append(textSize);
			xml.append("\"/>\n");
		}
	}

	private void lineRule(StringBuilder xml, MapItem render, long zoomIn, long textSize) {
		//TODO what about text size 0?
		if(render.customize.equals(1)) {
			long line = render.lineWidth;
			long border = render.borderWidth;
			// Full width is the line plus a border on each side.
			long total = render.borderWidth * 2 + render.lineWidth;
			if(zoomIn > 0) {
				line += line * zoomIn / total;
				border += border * zoomIn / total;
				total = line + 2 * border;
			}
			// The border is a wider back-colour line written before the front line, so the front
			// line covers its middle.
			if(border > 0) {
				writePolyline(xml, render.backColor, total, 0, 0);
			}
			//TODO handle gap
			writePolyline(xml, render.frontColor, line, 0, 0);
		} else if(render.customize.equals(Customization.ICON)) {
			IconDescription icon = IconDescription.load(render.icon);
			if(icon != null) {
				// Icon-styled lines take their width from the icon height plus zoomIn.
				long line = icon.getHeight() + zoomIn;
				XPMBitmap.ColorInfo info = icon.getColorInfo(2);
				if(info.isTransparent() == false) {
					writePolyline(xml, new Color(info.backColor), line, 0, 0);
				}
				int main = info.mainPixels;
				int gap = info.backPixels;
				if(zoomIn > 0) {
					int total = main + gap;
					// Dash lengths grow by twice zoomIn shared in proportion: main 3, gap 1,
					// zoomIn 2 give 6 and 2.
					main += main * 2 * zoomIn / total;
					gap += gap * 2 * zoomIn / total;
				}
				writePolyline(xml, new Color(info.mainColor), line, main, gap);
			}
		} else {
			Log.error("No render info for " + render);
		}
		// Text is added for any line style once textSize is positive.
		if(textSize > 0) {
			xml.append("\t\t<text text_size=\"");
			xml.append(textSize);
			xml.append("\"/>\n");
		}
	}

	private void polyRule(StringBuilder xml, MapItem render,long textSize) {
		// Only customization 1 gets a fill; other polygons emit at most a text element.
		if(render.customize.equals(1)) {
			// <polygon color="#e0eab4"/>
			xml.append("\t\t<polygon "); //TODO min area etc
			writeColor(xml, render.frontColor);
			xml.append(" />\n");
		}
		if(textSize > 0) {
			xml.append("\t\t<text text_size=\"");
			xml.append(textSize);
			xml.append("\"/>\n");
		}
	}


	private void writePolyline(StringBuilder xml, Color color, long width, int dashMain, int dashBack) {
		xml.append("\t\t<polyline ");
		writeColor(xml, color);
		xml.append("width=\"");
		xml.append(width);
		xml.append("\"");
		// The dash attribute is written only when the main dash length is positive.
		if(dashMain > 0) {
			xml.append(" dash=\"");
			xml.append(dashMain);
			xml.append(",");
			xml.append(dashBack);
			xml.append("\"");
		}
		xml.append(" />\n");
	}
	
	/**
	 * Prints straight to mapstyle.txt; the shared firstCondition flag puts commas between
	 * conditions, not before the first.
	 */
	private void condition(String tag, String value) 
	{
		if(firstCondition == false)
			out.print(",");
		out.print(tag);
		out.print("=");
		out.print(value);
		firstCondition = false;
	}

	/**
	 * Ends with a space so the next attribute can follow directly.
	 */
	private void writeColor(StringBuilder xml, Color color) {
		xml.append("color=\"#");
		xml.append(FieldColor.getColorValue(color));
		xml.append("\" "); 
	}
}
