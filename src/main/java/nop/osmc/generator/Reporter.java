/*
 * Collects points of interest for report rules into a shared OSM file while the map is generated,
 * then turns every report definition into an HTML page or an SQL insert script. The constructor
 * caches the POI-type reports and their rule IDs. start(true) opens the POI file, each process
 * call appends a tagged element, and end closes it. createReports must run after end, because the
 * POI reports read that file back. Route and problem reports share the areas and sections fields:
 * loadAreas resets them, addToArea fills them, and getDirectory and the section loops read them in
 * key order.
 */
package nop.osmc.generator;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.ndsc.NDSC;
import nop.ndsc.View;
import nop.ndsc.data.Choice;
import nop.ndsc.data.Link;
import nop.osm.OSMElement;
import nop.osm.OSMInputFile;
import nop.osm.OSMNode;
import nop.osm.OSMOutputFile;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Route;
import nop.osmc.edit.Symbol;
import nop.osmc.generator.mapnik.Proj;
import nop.tool.WikiImage;

public class Reporter{
	/**
	 * Written onto every collected POI with the matching report's dirID; createPOIDatabase selects
	 * rows by this tag.
	 */
	private static final String REPORT_ID_TAG = "report_poi_rule_id";
	
	/**
	 * Null until start(true) opens it, so process needs that call first.
	 */
	private OSMOutputFile report;
	/**
	 * POI-type reports in view order; process stops at the first one whose rule ID matches.
	 */
	private ArrayList<Report> matches = new ArrayList<>();
	/**
	 * Rule IDs kept as decimal strings, the form isPOI is queried with.
	 */
	private HashSet<String> poiRules = new HashSet<>();

	/**
	 * Areas in view order; addToArea assigns a route to the first one that accepts it.
	 */
	private ArrayList<Area> areas;
	/**
	 * Keyed by scope * 1000 + area order, so iteration sorts sections by scope first, then by area
	 * order.
	 */
	private TreeMap<Long, AreaSection> sections;

	
	public Reporter(){
		// The filter stays on the shared report view until createReports clears it.
		MapComposer.rp.setFilter("type", Report.Type.POI);
		
		Report report = MapComposer.rp.goTop();
		// Each record is stored before skip advances the cursor, so the last record is kept as
		// well.
		while (!MapComposer.rp.eof()){
			matches.add(report);
			poiRules.add(Long.toString(report.rule.getID()));
			report = MapComposer.rp.skip();
		}
	}
	
	public void start(boolean newReport) throws XMLStreamException, IOException{
		boolean zipXML = NDSC.config.isTrue("zipXML", false);
		
		// With newReport false nothing is opened and report keeps its current value.
		if (newReport){
			this.report = new OSMOutputFile(Dir.getDataFile("pois.osm"), zipXML ? 1 : 0);
		}
	}
	
	/**
	 * Writes a new node at the marker's position carrying the template's tags plus the report ID,
	 * leaving the template unchanged; it is committed at once.
	 */
	public void process(OSMNode marker, OSMElement template, MapRule rule) throws XMLStreamException {
		for (Report dir:matches){
			if (rule.id == dir.rule.getID()){
				OSMNode poi = new OSMNode(marker.getLat(), marker.getLon());
				poi.copyTags(template);
				poi.setTag(REPORT_ID_TAG, Long.toString(dir.dirID));
				report.write(poi);
				report.commit();
				break;
			}
		}
	}
	
	/**
	 * Unlike the marker variant, this tags the caller's own element in place before writing it.
	 */
	public void process(OSMElement poi, MapRule rule) throws XMLStreamException, InterruptedException {
		for (Report dir:matches){
			if (rule.id == dir.rule.getID()){
				poi.setTag(REPORT_ID_TAG, Long.toString(dir.dirID));
				report.write(poi);
				report.commit();
				break;
			}
		}
	}
	
	public void end() throws XMLStreamException, IOException, InterruptedException{
		if (this.report != null){
			this.report.close(true);
		}
		// Dropping the match list means process must not be called after end.
		this.matches = null;
	}
	
	/**
	 * With all false only route and problem reports are built, because POI reports depend on a
	 * fresh pois.osm.
	 */
	public void createReports(boolean all) {
		// Reset here because createPOIDatabase switches slim mode on.
		OSMElement.setSlim(false);
		MapComposer.rp.clearFilter();
		Report report = MapComposer.rp.goTop();

		while (!MapComposer.rp.eof()){
			Log.log(2, "creating report " + report.name);
			System.out.println("Erstelle report " + report.name);
			
			try{
			// Route reports with SQL medium become insert scripts; every other medium becomes an
			// HTML page.
			switch((int)report.type.getID()){
				case Report.Type.ROUTE:
					if (report.medium.getID() == Report.Output.SQL){
						createRouteDatabase(report);
					} else {
						createRouteReport(report);
					}
					break;

				case Report.Type.POI:
					if (all){
						if (report.medium.getID() == Report.Output.SQL){
							createPOIDatabase(report);
						} else {
							createPOIReport(report);
						}
					}
				break;

				case Report.Type.PROBLEM:
					createProblemReport(report);
				break;
			}
			
			} catch (Exception e){
				Log.log("generating report " + report.name, e);
			}
			report = MapComposer.rp.skip();
		}
	}
	
	private void createPOIDatabase(Report report) throws IOException, XMLStreamException {
		File dataFile = Dir.getDataFile("pois.osm");
		
		// A missing file or one under 100 bytes counts as empty, and no output file is created.
		if (!dataFile.exists() || (dataFile.length() < 100)){
			return;
		}
		MapRule rule = (MapRule) report.rule.getRecord();
		// Without a render item the report is skipped, since each row carries its tooltip.
		MapItem render = rule.garmin.getRecord();
		if (render == null){
			return;
		}

		PrintWriter out = getOutputWriter(report);
		
		String dirID = Long.toString(report.dirID);

		OSMElement.setSlim(true);
		
		OSMInputFile in = new OSMInputFile(dataFile);
		try{
		
			OSMNode item = null;
		
			while ((item = (OSMNode)in.getNext()) != null){
				String value = item.getTag(REPORT_ID_TAG);
				// A node gives a row only if it carries this report's dirID and a name.
				if ((value == null) || !value.equals(dirID)){
					continue;
				}
				String name = item.getTag("name");
				if (name == null){
					continue;
				}
				InfoTag info = new InfoTag();
				int infoType;
			
				// Only keys that InfoTag recognises (a positive type) fill the info slots; slots 1
				// to 4 are written in order below.
				for (Map.Entry<String, String> entry: item.getTags().entrySet()){
					if ((infoType = InfoTag.getInfoType(entry.getKey())) > 0){
						info.addInfo(infoType, entry.getValue());
					}
				}
				out.print("insert into dir_pois values( ");
				out.print(item.getId());
				out.print(", ");
				quote(out, name);
				out.print(", ");
				out.print(dirID);
				out.print(", ");
				for (int i = 1; i <= 4; i++){
					quote(out, info.getInfo(i));
					out.print(", ");
				}
				// Zoom is stored relative to 8; for example, a rule zoom of 14 is written as 6.
				out.print(rule.zoom - 8L);
				// WKT puts longitude before latitude; SRID 4326 marks the coordinates as WGS84
				// degrees.
				out.print(", st_geomfromtext('POINT( ");
				out.print(item.getLon());
				out.print(" ");
				out.print(item.getLat());
				out.print(" )', 4326)");
				out.print(", ");
				quote(out, render.tooltip);
				out.println(" );");
			}
		
		} finally {
			// Both streams are closed even if a node fails to parse or cast.
			out.close();
			in.close();
		}
	}

	/**
	 * Selects POIs by the rule's tag and value rather than by report ID. Rows are keyed by name in
	 * a TreeMap, so the page is sorted alphabetically and a later POI with the same name replaces
	 * an earlier one.
	 */
	private void createPOIReport(Report report) throws IOException, XMLStreamException{
		File dataFile = Dir.getDataFile("pois.osm");

		if (!dataFile.exists() || (dataFile.length() < 100)){
			return;
		}
		// Both patterns must match the whole key; phone keys get a "key: " label, while the direct
		// keys are shown bare.
		Pattern taggedInfo = Pattern.compile("phone|telephone");
		Pattern directInfo = Pattern.compile("url|website|wiki|opening_hours|amenity|description");
		TreeMap<String, String[]> entries = new TreeMap<String, String[]>();

		MapRule rule = (MapRule) report.rule.getRecord();
		OSMInputFile in = new OSMInputFile(dataFile);
		try{
			OSMElement item = null;
		
			while ((item = in.getNext()) != null){
				String value = item.getTag(rule.tag);
				if ((value == null) || !value.equals(rule.value)){
					continue;
				}
				String name = item.getTag("name");
				if (name == null){
					continue;
				}
				StringBuilder info = new StringBuilder();
				for (String key:item.getTags().keySet()){
					if (taggedInfo.matcher(key).matches()){
						info.append(key);
						info.append(": ");
						addInfo(item, info, key);
					} else if (directInfo.matcher(key).matches()){
						addInfo(item, info, key);
					}
				}
				OSMNode node = (OSMNode)item;

				// The first cell links to the map at zoom 14 centred on the node; the second holds
				// the collected info HTML.
				entries.put(name, new String[] { 
						"<a href=\"http://www.hikingmap.example/?zoom=14&lat=" + node.getLatString() + "&lon=" + node.getLonString() + "\">" + html(name) + "</a>",
						info.toString()
				} );
			}
			// The writer is opened only after every POI has been read.
			PrintWriter out = getOutputWriter(report);
			try{
				copyHeader(report, out, null);

				for (Map.Entry<String, String[]> entry: entries.entrySet()){
					out.println("<tr>");
					String[] value = entry.getValue();
					print(out, value[0]);
					print(out, value[1]);
					out.println("</tr>");
				}

				copyFooter(report, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	/**
	 * The key always comes from the item's own tag set, so the value exists. Values starting with
	 * "http" become links, and each entry ends with a line break.
	 */
	private void addInfo(OSMElement item, StringBuilder info, String key) {
		String text = item.getTag(key);
		if (text.startsWith("http")){
			info.append("<a href=\"" + html(text) + "\">" + html(text) + "</a>");
		} else {
			info.append(html(text));
		}
		info.append("<br>");
	}	

	/**
	 * Escapes the five HTML-special characters, and null passes through as null; for example,
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String html(String text){
		if (text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Groups the visible routes whose type fully matches the report filter and whose area is set
	 * into area sections. It writes one heading row per section and one row per route, and caches
	 * marker images and wiki symbol lookups along the way.
	 */
	private void createRouteReport(Report report) throws IOException{
		String baseUrl = "http://wiki.openstreetmap.org/";
		loadAreas();
		
		View<Route> rt = MapComposer.rt;

		rt.clearFilter();
		// The index sets the walk order, and with it the route order inside each section.
		rt.setIndex(3);

		Pattern filter = Pattern.compile(report.filter);
		Route route = rt.goTop();
		
		while (!rt.eof()){
			if (route.show && filter.matcher(route.type).matches() && ! route.areaIsEmpty()){
				addToArea(route, true);
			}
			
			route = rt.skip();			
		}

		int count = 0;
		int dist = 0;

		PrintWriter out = getOutputWriter(report);
		// Cutoff of 180 days in milliseconds; a marker image that is missing or older than this is
		// redrawn.
		long refreshDate = System.currentTimeMillis() - 1000l * 24l * 3600l * 180l; //age of marker files in ms to refresh
		
		// The section directory is handed to the header template as its replacement text.
		copyHeader(report, out, new String[] { getDirectory() });
		
		for (AreaSection section: sections.values()){
			out.println("<tr><td colspan=7 >&nbsp;</td></tr>");
			out.print("<tr class=\"listSection\"><td colspan=7 ><a name=\"");
			out.print(section.key);
			out.println("\"><b>");
			out.println(section.name);
			out.println("</b></a></td></tr>");
			
			for (Route sectionRoute: section.routes){

				out.println("<tr>");
				if (! sectionRoute.areaIsEmpty()){
					print(out, html(sectionRoute.name), "http://www.hikingmap.example/?" + sectionRoute.getAreaUrl());	
				} else {
					print(out, html(sectionRoute.name));
				}
				
				File markings = sectionRoute.getMarkFile();
				if (!markings.exists() || markings.lastModified() < refreshDate){
					RenderedImage img = sectionRoute.getHikingMark();
					ImageIO.write(img, "png", markings);
				}
				print(out, "<img src=\"markers/" + markings.getName() + "\">", true);
				// Distance in metres, rounded to tenths of a km: 12345 / 100 = 123 by integer
				// division, then 123 / 10.0 gives 12.3 km.
				print(out, (Math.round(sectionRoute.distance / 100L) / 10.0F) + " km");
				String wiki = null;
				
				// The wiki field works as a cache. A "url:" prefix holds a resolved image path, an
				// "err" prefix marks a failed lookup, and anything else is a page name that is
				// resolved now and stored back on the route record.
				if (sectionRoute.wiki.length() > 0){
					if (sectionRoute.wiki.startsWith("url:")){
						wiki = sectionRoute.wiki;
					} else if (!sectionRoute.wiki.startsWith("err")){
						
						String url = null;
						WikiImage symbolDesc = WikiImage.getImageUrl(sectionRoute.wiki);
						if (symbolDesc != null){
							// The path is stored relative to baseUrl and already carries the
							// closing quote of src and the size attributes, so the img tag below
							// is complete once substring(4) strips "url:".
							url = "url:" + symbolDesc.url.substring(baseUrl.length()) + "\" width=\"" + symbolDesc.w + "\" height=\"" + symbolDesc.h + "\"";
							wiki = url;
						} else {
							url = "err:" + sectionRoute.wiki;							
						}
						// The record is fetched by ID through the access view and locked before it
						// is changed.
						Route r = MapComposer.tblRoute.getAccessView().gotoID(sectionRoute.id);
						r.lock();
						r.wiki = url;
						r.update();
					}
				}
				if (wiki != null){
					print(out, "<img src=\"" + baseUrl + wiki.substring(4) + ">", true);
				} else {
					print(out, html(sectionRoute.symbol));
				}
				print(out, html(sectionRoute.description));
				print(out, html(sectionRoute.operator));
				String relId = Long.toString(sectionRoute.osmId);
				print(out, relId, NDSC.config.get("relationAnalyzer", "http://ra.osmsurround.org/analyze.jsp?relationId=") + relId);
				
				out.println();
				out.println("</tr>");
				// Each route adds its whole kilometres (truncated) to the logged total.
				dist += sectionRoute.distance / 1000;
				count++;
				
			}			
		}
		copyFooter(report, out);
		out.close();
		Log.log(2, "routes " + count + " (" + dist + " km)");
	}

	/**
	 * SQL reports get .sql. HTML reports take the header template's extension when it has a dot
	 * after the first character, for example "list.htm" gives ".htm", and otherwise use .html. The
	 * file is written as UTF-8 into the web directory under the report name.
	 */
	private PrintWriter getOutputWriter(Report report) throws FileNotFoundException, UnsupportedEncodingException {
		String ext = ".html";
		if (report.medium.getID() == Report.Output.SQL){
			ext = ".sql";
		} else {
			int pos = report.head.lastIndexOf(".");
			if (pos > 0){
    			ext = report.head.substring(pos);
    		}
		}
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(Dir.getWebFile(report.name + ext)), "UTF-8"));
	}

	/**
	 * One list link per section in key order, matching the anchors written by the section heading
	 * rows.
	 */
	private String getDirectory(){
		StringBuffer dir = new StringBuffer();
		dir.append("<dir>\n");
		for (AreaSection section: sections.values()){
			dir.append("<li><a href=\"#");
			dir.append(section.key);
			dir.append("\">");
			dir.append(section.name);
			dir.append("</a></li>\n");
		}
		dir.append("</dir>");
		return dir.toString();
	}
	
	/**
	 * Takes the first area that includes the route. With useScope, an area whose excludes text
	 * contains the route's non-empty network is passed over. The key combines scope and area
	 * order: scope 2 with area order 5 gives 2005, and a route with no area uses order 0.
	 */
	private void addToArea(Route route, boolean useScope){
		Area search = null;
		for (int i = 0; i < areas.size(); i++){
			Area area = areas.get(i);
			if ((!useScope || (route.network.length() == 0) || (area.excludes.indexOf(route.network) < 0)) && area.includes(route)){
				search = area;
				break;
			}
		}
		Long key = null;
		long scope = 0;
		if (useScope){
			scope = route.scope.getID();
		}
		if (search != null){
			key = AreaSection.getKey(scope, search.order);
		} else {
			key = AreaSection.getKey(scope, 0);
		}
		AreaSection section = sections.get(key);
		if (section == null){
			// The section name is fixed by the first route that creates it; later routes are only
			// appended.
			section = new AreaSection(key, (useScope ? route.scope:null), search);
			sections.put(key, section);
		}	
		section.routes.add(route);
	}
	
	/**
	 * Both collections are rebuilt, so each report starts with no sections; only areas whose load
	 * succeeds take part.
	 */
	private void loadAreas(){
		areas = new ArrayList<Area>();
		sections = new TreeMap<>();
		
		View<Area> ar = MapComposer.ar;
		
		ar.clearFilter();
		Area area = ar.goTop();
		while (!ar.eof()){
			if (area.load()){
				areas.add(area);
			}
			area = ar.skip();
		}
	}

	
	/**
	 * A heading with its routes. The name is built from the scope's choice text and the area name,
	 * falling back to "Wege", and the key doubles as the HTML anchor "category" plus the numeric
	 * key.
	 */
	static class AreaSection{
		String name;
		String key;
		ArrayList<Route> routes = new ArrayList<Route>();
		
		AreaSection(Long key, Choice scope, Area area){
			if (scope == null){
				if (area == null){
					this.name = "Wege";
				} else {
					this.name = "Wege in " + area.name;
				}
			} else {
				if (area == null){
					this.name = scope.get();
				} else {
    				this.name = scope.get() + " in " + area.name;
				}
			}
			this.key = "category" + key.toString();
		}

		/**
		 * Keys stay distinct across scopes only while area order is below 1000.
		 */
		static Long getKey(long scope, long order){
			return scope * 1000L + order;
		}
		
		public String toString(){
			return "AreaSection " + name;
		}
	}

	/**
	 * Lists hidden routes that have a note and a matching type, grouped by area only, since scope
	 * is off. Each row shows the relation link, the note text, a detail cell chosen by note type,
	 * and the user.
	 */
	private void createProblemReport(Report report) throws IOException{
		loadAreas();
		
		View<Route> rt = MapComposer.rt;
		rt.clearFilter();
		rt.setIndex(Route.INDEX_ID);
		
		Pattern filter = Pattern.compile(report.filter);
		Route route = rt.goTop();

		while (!rt.eof()){
			if (!route.show && !route.note.isEmpty() && filter.matcher(route.type).matches()){
				addToArea(route, false);
			}
			route = rt.skip();
		}

		PrintWriter out = getOutputWriter(report);
		copyHeader(report, out, new String[] { getDirectory() });

		int count = 0;
		for (AreaSection section: sections.values()){
			out.println("<tr><td colspan=7 >&nbsp;</td></tr>");
			out.print("<tr class=\"listSection\"><td colspan=7 ><a name=\"");
			out.print(section.key);
			out.println("\"><b>");
			out.println(section.name);
			out.println("</b></a></td></tr>");
			
			for (Route sectionRoute: section.routes){
				out.println("<tr>");
				String relId = Long.toString(sectionRoute.osmId);
				print(out, relId, NDSC.config.get("relationAnalyzer", "http://ra.osmsurround.org/analyze.jsp?relationId=") + relId);

				print(out, sectionRoute.note.get());
				
				switch((int)sectionRoute.note.getID()){
					case Route.Note.NAME:
						print(out, html(sectionRoute.name));
						break;
					case Route.Note.SYMBOL:
					case Route.Note.LANGUAGE:
    					print(out, html(sectionRoute.symbol));
    					break;
					case Route.Note.LENGTH:
						print(out, (Math.round(sectionRoute.distance / 100L) / 10.0F) + " km");
						break;
					case Route.Note.CONTRADICTION:
						print(out, html(sectionRoute.renderHint + " <=> " + sectionRoute.symbol));
						break;
					case Route.Note.SYNTAX:
						// For syntax notes the render hint is parsed again to get its error
						// message.
						Symbol symbol = new Symbol(sectionRoute.renderHint, false);
						print(out, html(symbol.getError() + " in osmc:symbol=" + sectionRoute.renderHint));
						break;
					default:
						print(out, html(sectionRoute.name));
						break;
				}
				print(out, html(sectionRoute.user));
				out.println();
				out.println("</tr>");
				count++;
			}
		}
		copyFooter(report, out);
		out.close();
		Log.log(2, "routes " + count);
	}
	
	private void copyFooter(Report report, PrintWriter out) throws IOException{
		FileTemplate.copyTemplate(Dir.getInputFile(report.foot).getPath(), out);
	}
	
	/**
	 * texts may be null when the template needs no replacements.
	 */
	private void copyHeader(Report report, PrintWriter out, String[] texts) throws IOException{
		FileTemplate.copyTemplate(Dir.getInputFile(report.head).getPath(), out, texts);
	}

	private void print(PrintWriter out, String text){
		print(out, text, false);
	}
	
	/**
	 * Text is written unescaped, so callers escape it first when needed.
	 */
	private void print(PrintWriter out, String text, boolean center){
		if (center){
			out.print("<td align=\"center\">");
		} else {
			out.print("<td>");
		}
		out.print(text);
		out.println("</td>");
	}
	
	private void print(PrintWriter out, String text, String ref){
        out.print("<td><a href=\"");
        out.print(ref);
        out.print("\">");
        out.print(text);
        out.println("</a></td>");
    }
	
	/**
	 * The show condition is a view filter here, and each matching route with a set area yields one
	 * insert line.
	 */
	private void createRouteDatabase(Report report) throws IOException{
		String baseUrl = "http://wiki.openstreetmap.org/";
		
		View<Route> rt = MapComposer.rt;

		rt.setFilter("show", true);
		rt.setIndex(3);

		Pattern filter = Pattern.compile(report.filter);
		PrintWriter out = getOutputWriter(report);
		Route route = rt.goTop();
		
		while (!rt.eof()){
			if (filter.matcher(route.type).matches() && ! route.areaIsEmpty()){
				writeSql(out, route, report.dirID);
			}
			
			route = rt.skip();			
		}
		out.close();
	}
	
	/**
	 * Column order: osm_id, name, dirID, ref, scope, description, bounding box, zoom, operator,
	 * distance, colour.
	 */
	private void writeSql(PrintWriter out, Route route, long dirID){
		out.print("insert into dir_routes values( ");
		out.print(route.osmId); //osm_id
		out.print(", ");
		quote(out, route.name);
		out.print(", ");
		out.print(dirID);
		out.print(", ");
		// A ref of 8 characters or more is written as an empty string.
		if (route.ref.length() < 8){
			quote(out, route.ref);
		} else {
			quote(out, "");
		}
		out.print(", ");
		out.print(route.scope.getID());
		out.print(", ");
		quote(out, route.description);
		// The bounding box is written as a line from its minimum corner to its maximum corner.
		out.print(", st_geomfromtext('LINESTRING( ");
		out.print(route.lonMin);
		out.print(" ");
		out.print(route.latMin);
		out.print(", ");
		out.print(route.lonMax);
		out.print(" ");
		out.print(route.latMax);
		out.print(" )', 4326)");
		// The zoom comes from the larger of the latitude and longitude spans.
		double size = Math.max(Math.abs(route.latMax - route.latMin), Math.abs(route.lonMax - route.lonMin));
		out.print(", ");
		out.print(Proj.getZoomForAreaSizeLL(size));
		out.print(", ");
		quote(out, route.operator);
		out.print(", ");
		out.print(route.distance);
		out.print(", ");
		out.print(getRouteColor(route.lineRule));
		out.println(" );");
	}
	
	private static HashMap<String, Integer> colorMap = null;
	/**
	 * Maps the five marker line rules to colours 1 to 5 and anything else to 0; the static map is
	 * built on first use.
	 */
	private int getRouteColor(Link lineRule){
		if (colorMap == null){
			colorMap = new HashMap<String, Integer>();
			colorMap.put("marker_blue", 1);
			colorMap.put("marker_yellow", 2);
			colorMap.put("marker_green", 3);
			colorMap.put("marker_red", 4);
			colorMap.put("marker_black", 5);
		}
		Integer index = colorMap.get(lineRule.get());
		if (index == null){
			return 0;
		}
		return index;
	}
	
	/**
	 * Builds an SQL string literal by doubling single quotes and backslashes, so O'Brien becomes
	 * 'O''Brien'; text must not be null.
	 */
	private void quote(PrintWriter out, String text){
		out.print("'");
		
		out.print(text.replace("'", "''").replace("\\", "\\\\"));
		
		out.print("'");
	}
	
	/**
	 * Expects the rule ID as a decimal string.
	 */
	public boolean isPOI(String rule){
		return poiRules.contains(rule);
	}
	
}
