package nop.osmc.generator.relation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.NDSC;
import nop.ndsc.table.FieldColor;
import nop.ndsc.view.Condition;
import nop.osm.DataFile;
import nop.osm.NodeStore;
import nop.osm.OSMElement;
import nop.osm.OSMInputFile;
import nop.osm.OSMNode;
import nop.osm.OSMOutputFile;
import nop.osm.OSMRelation;
import nop.osm.OSMWay;
import nop.osm.WayMarker;
import nop.osm.nodeindex.NodeIndex;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.Customization;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Region;
import nop.osmc.edit.Route;
import nop.osmc.edit.Symbol;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.mapnik.LayerType;
import nop.osmc.generator.Reporter;
import nop.osmc.generator.RuleMatcher;
import nop.osmc.generator.Statistics;

/**
 * Handles relations in the region: route relations and multipolygon relations.
 */
public class RelationMapper {
	private static boolean debug = false;
	private Reporter report;                            // where to send reports about relations
	private HashMap<Long,ArrayList<Long>> routeMembers; 			// relation IDs for the route members of a way
	private HashMap<Long,Integer>         multiMembers; 			// Multipolygon parts (inner + outer ids)
	private HashMap<Long,PendingWay> pendingWays;       // Route points stored for joining
	private HashMap<Long,PendingAreaIcon> pendingAreaIcons; 		// map all multipolgon outer ways to icons
	private int minIconLength;                      	// Minimum way length for placing a route marker
	private int minTextLength; 									// Same for text
	private String timeStamp; 									// The "last update" date
	private String iconLayer1;                          // This is used for the layer where the hiking markers are stored
	private String iconLayer2;                          // The same for the second route marker
	private HashMap<String,String> layers;              // Layer IDs for route markup tags
	private int maxParts; // Statistics
	public long highestRelationID;                      // The highest relation ID seen so far
	private OSMOutputFile routeData;               // Hiking routes
	private OSMOutputFile polyData;                // Multipolygon relations
	private Pattern filter;                        // route type must match this
	private MultipolyConversion mpConverter;
	private RuleMatcher ruleMatcher;

	public RelationMapper(Reporter report) {
		this.report = report;
		minIconLength = NDSC.config.getInt("minRouteLength",400);
		minTextLength = NDSC.config.getInt("minTextLength",300); 
		// Computed once per mapper, so every route updated in one run gets the same yy/MM/dd date.
		timeStamp = new SimpleDateFormat("yy/MM/dd").format(new Date());
		iconLayer1 = findIconLayer(LayerType.MARK1);
		iconLayer2 = findIconLayer(LayerType.MARK2);
		highestRelationID = 0;
	}

	public RelationMapper() {
		this(null);
	}

	/**
	 * Find a layer using its type id.
	 */
	private String findIconLayer(int mark) {
		Layer layer = MapComposer.la.find("type",mark);
		if (layer!=null) return Long.toString(layer.id);
		return null;
	}

	public void extractStart(Region reg) throws XMLStreamException, IOException {
		Symbol.resetRules();
		routeData=new OSMOutputFile(reg.getRouteFile(),OSMOutputFile.getBestMode());
		polyData=new OSMOutputFile(reg.getRelationFile(),OSMOutputFile.getBestMode());
		ruleMatcher = new RuleMatcher();
		mpConverter= new MultipolyConversion();
		filter=Pattern.compile(NDSC.config.get("routeFilter", "foot"));
		Route.readParameters();
	}

	/**
	 * Handle a single relation: matching route relations are stored as routes, multipolygon
	 * relations are reduced to their rendering tags and written to the relation file.
	 * @param relation
	 * @throws XMLStreamException 
	 */
	public void extractRelation(OSMRelation relation) throws XMLStreamException {
		long itemId = relation.getId();
		// The highest ID is tracked before any filtering, so it also counts relations that are
		// skipped later.
		if (itemId > highestRelationID) highestRelationID = itemId;
		// Relations without members are skipped, whatever their type.
		if (relation.getMembers().isEmpty()) return;
		String type=relation.getTag("type");
		if (type==null) return;

		// Boundaries are handled like multipolygons, and the changed type tag is what gets written
		// out.
		if (type.equals("boundary")) {
			type="multipolygon";
			relation.setTag("type",type);
		}
		if (type.equals("route") ) {
			if (filter.matcher(getSafeTag(relation,"route")).matches()) {
				String disused=relation.getTag("disused");
				String state=relation.getTag("state");
				// Any value of disused excludes the route, as does state=private.
				if ((disused!=null) || ((state!=null) && (state.equals("private")))) return;
				if (readRoute(relation)) {
					routeData.write(relation);
					routeData.commit();
				}
			}
		} else if (type.equals("multipolygon")) {
				HashMap<String,String> tags=relation.getTags();
				if (Statistics.isActive()) {
					for(Map.Entry<String,String> entry:tags.entrySet()) {
						String key=entry.getKey();
						if (!key.equals("type")) 
							Statistics.registerTag(1,key,entry.getValue());
					}
				}
				if (!mpConverter.processConversions(relation,polyData) ) return;
				String areaMarkerRule=relation.getTag("area_marker_request");
				MapRule rule=ruleMatcher.find(relation);
				// Tags are reduced only when no area marker is requested, or when the request is
				// not a POI according to the reporter.
				if (rule!=null && ((areaMarkerRule==null) || (!report.isPOI(areaMarkerRule)))) {
					// Keeps only the matched rule's tag, name and type. Every other tag is dropped
					// before writing.
					relation.getTags().keySet().removeIf(tag -> !rule.tag.equals(tag) && !tag.equals("name") && !tag.equals("type"));
					relation.setTag("render_layer",Long.toString(rule.layer.getID()));
				}
				// The relation is written only if a rule matched or an area marker is requested.
				// The commit runs in every case that reaches here.
				if ((rule!=null) || (areaMarkerRule!=null))  polyData.write(relation);
				polyData.commit();
		}
	}


	public void extractEnd() throws XMLStreamException, IOException {
		routeData.close(true);
		polyData.close(true);
		ruleMatcher=null;
		mpConverter=null;
	}


	private boolean readRoute(OSMRelation relation) {
		long routeID=relation.getId();
		boolean newEntry=false;
		Route route=MapComposer.rt.find("osmId",routeID);
		if (route==null) {
			route=MapComposer.rt.create();
			route.osmId=routeID;
			newEntry=true;
		} else route.lock();
		boolean superRelation=relation.isMetaRelation();
		route.type=getSafeTag(relation,"route");
		String name=relation.getTag("osmc:name");
		if (name==null) name=relation.getTag("name:de");
		if (name==null) name=getSafeTag(relation,"name");
		route.name=name;
		route.baseName=name;
		route.lastUpdate=timeStamp;
		if (!superRelation) {
			route.symbol=relation.getTag("symbol:de");
			if (route.symbol==null) route.symbol=relation.getTag("symbol:en");
			if (route.symbol==null)	route.symbol=getSafeTag(relation,"symbol");
			route.ref=getSafeTag(relation,"ref");
			// A wiki entry starting with "url:" is never overwritten. An "err:" entry is kept
			// while it still ends with the current wiki:symbol tag. Everything else is replaced by
			// the tag, which may be empty.
			if ((route.wiki.length()==0) || (!route.wiki.startsWith("url:"))) {
				String wiki=getSafeTag(relation,"wiki:symbol");
				if ((!route.wiki.startsWith("err:") || !route.wiki.endsWith(wiki)))
					route.wiki=wiki;
			}
			route.renderHint=getSafeTag(relation,"osmc:symbol");
		} else route.symbol="<Superrelation>";
		route.user=relation.getUserName();
		if (route.user==null) route.user="";
		route.setNetwork(getSafeTag(relation, "network"));
		route.setTotalDistance(getSafeTag(relation,"distance"));
		route.operator=getSafeTag(relation, "operator");
		route.description=getSafeTag(relation,"description");
		route.constructName();
		route.analyzeRoute(newEntry);
		route.update();
		return true;
	}

	private static String getSafeTag(OSMElement item,String name) {
		String value=item.getTag(name);
		if (value==null) return "";
		return value;
	}



	/**
	 * Prepare the member lookups for a region by loading its route and multipolygon relations.
	 * @param reg
	 */
	public void startRegion(Region reg) {
		maxParts=0;
		// Allocated on the first region only. The layers cache is kept for later regions, while
		// the member maps are cleared below.
		if (routeMembers==null) {
			layers=new HashMap<String,String>();
			MapComposer.rt.clearFilter();
			MapComposer.rt.setIndex(Route.INDEX_ID);
			// Sized for about 100 member ways per known route to limit rehashing.
			routeMembers=new HashMap<Long,ArrayList<Long>>(MapComposer.rt.size()*100);
			multiMembers=new HashMap<Long,Integer>(100);
			pendingWays=new HashMap<Long,PendingWay>(1000);
			pendingAreaIcons=new HashMap<Long,PendingAreaIcon>(10000);

		}
		routeMembers.clear();
		multiMembers.clear(); 		// for each region there are different member ways
		pendingWays.clear();
		pendingAreaIcons.clear();
		loadRoutes(reg);
		loadPolygons(reg);
	}

	/**
	 * Load the member information of route relations. We need to know the routes a way is member of.
	 * @param reg region
	 */
	private void loadRoutes(Region reg)  {
		try{ 
			OSMInputFile in = new OSMInputFile(reg.getRouteFile());
			OSMRelation relation;
			// The route file holds only relations written by extractRelation, so each element read
			// is cast to OSMRelation.
			for (relation = (OSMRelation) in.getNext();relation != null;relation = (OSMRelation) in.getNext()) {
				long id = relation.getId();
				ArrayList<OSMRelation.Member> parts = relation.getMembers();
				for (int i = 0; i < parts.size(); i++) {
					OSMRelation.Member member=parts.get(i);
					if (member.isType(1)) {
						// A role is accepted when it is empty or occurs anywhere in this string,
						// because the test is a substring match and not a comparison against a
						// word list.
						if ( (member.getRole().length()==0) || ("forward backward access".contains(member.getRole()))) {
							long ref=member.getRef();
							ArrayList<Long> value=routeMembers.get(ref);
							if (value==null) {
								value=new ArrayList<Long>();
								routeMembers.put(ref, value);
							}
							value.add(id);
						}
					}
				}
			}
			in.close();
		} catch (FileNotFoundException fnex) {
			// Don't bother if the file does not exist
		} catch (Exception ex) {Log.log("reading route relations",ex);}
	}


	/**
	 * Load a collection of all multipolygon member ways.
	 * We save two parts for "outer": total number 1 and number > 1. Furthermore, we collect relations with area icon requests.
	 * The collection will be needed for assigning the icons to the way inside the tiles.
	 * @param reg
	 */
	private void loadPolygons(Region reg) {
		try{
			OSMInputFile in = new OSMInputFile(reg.getRelationFile());
			OSMRelation relation=null;
			while ((relation=(OSMRelation) in.getNext())!=null) {
				if (! relation.tagEquals("type","multipolygon")) continue;
				ArrayList<OSMRelation.Member> memberList = relation.getMembers();
				int outerCount=0;
				for (OSMRelation.Member member:memberList)
					if (member.isType(1) && member.getRole().equals("outer")) outerCount++;				
				PendingAreaIcon areaIcon=null;
				String areaIconRule = relation.getTag("area_marker_request");
				// The request value must parse as a long. If it does not, the exception ends
				// loading for the rest of the file through the catch below.
				if (areaIconRule!=null) areaIcon=new PendingAreaIcon(Long.parseLong(areaIconRule),relation);
				for (OSMRelation.Member member:memberList) {
					if (! member.isType(1)) continue;
					long ref=member.getRef();
					boolean isOuter=member.getRole().equals("outer");
					if (isOuter || member.getRole().equals("inner")) {
						int type=MPInfo.INNER;
						if (isOuter) {
							// With more than one outer way the relation counts as large, and its
							// outers get LARGE_OUTER.
							if (outerCount>1) type=MPInfo.LARGE_OUTER; else type=MPInfo.OUTER;
						}
						// The stored value only rises (INNER=0 < OUTER=1 < LARGE_OUTER=2). A way
						// that is inner in one relation and the single outer of another stays
						// OUTER, whatever order the relations are read in.
						Integer role=multiMembers.get(ref);
						if (role==null) 
							multiMembers.put(ref, type);
							else multiMembers.put(ref, Math.max(role, type));
					}
					// Only outer ways trigger the icon. A way that is outer in several requesting
					// relations keeps the icon of the last one read.
					if (areaIcon!=null && isOuter) pendingAreaIcons.put(ref, areaIcon);
				} // member loop
			}
			in.close();			
		} catch (FileNotFoundException fnex) {
			// Don't bother if the file does not exist
		} catch (Exception ex) {Log.log("reading multipolygon relations",ex);}
	}

	public static class MPInfo {
		public static final int INNER=0,OUTER=1,LARGE_OUTER=2;
		public boolean isMultipoly;
		public boolean isOuter;
		public boolean isLarge;
	}
	
	/**
	 * One instance shared by every RelationMapper. Callers must read the flags before the next
	 * getMultipolyInfo call.
	 */
	private static MPInfo mpInfo=new MPInfo();
	/**
	 * Returns whether the way is a multipolygon member, whether it is an outer way and whether it
	 * belongs to a relation with several outer ways. The returned object is shared and overwritten on each call.
	 */
	public MPInfo getMultipolyInfo(OSMWay item) {
		Integer type=multiMembers.get(item.getId());
		if (type==null) {
			mpInfo.isMultipoly=false;	
			mpInfo.isLarge=false;
			mpInfo.isOuter=false;
		} else {
			mpInfo.isMultipoly=true;
			// Only LARGE_OUTER (2) is above OUTER, so isLarge marks ways of relations with more
			// than one outer way. isOuter is true for both outer kinds.
			mpInfo.isLarge=(type>MPInfo.OUTER);
			mpInfo.isOuter=(type>MPInfo.INNER);
		}
		return mpInfo;
	}

	
	/**
	 * Creates outlines and route markers for all known routes the way is member of.
	 * If the way is longer than minRouteLength a marker is created directly, otherwise the way
	 * is kept and joined with connected short ways of the same route until they are long enough.
	 *    
	 * @param item
	 * @throws IOException 
	 */
	public void processRoute(DataFile data,NodeStore cache,OSMWay item) throws IOException {
			WayMarker marker=null;
			ArrayList<Long> routes=routeMembers.get(item.getId());
			if (routes!=null) {
				Set<String> backgrounds=new HashSet<String>();
				for (int i=0;i<routes.size();i++) {
					long id=routes.get(i);
					Route route=MapComposer.rt.find("osmId",id);
					if (route!=null) {
						if (marker==null) {
							item.createMarker(cache);
							marker=item.getMarker();
						}
						Statistics.registerRouteLocation(id,marker,route);
						if (route.show) {
							String backTag="route_outline";
							if (route.type.equals("horse")) backTag="route_horse_outline"; // Outline
							addOutline(backgrounds,backTag,item,data,backTag,cache);
							if (!route.lineRule.isEmpty()) {
								backTag=(String)route.lineRule.get("value");
								addOutline(backgrounds,backTag,item,data,"route_marker",cache);
								
							}
							boolean isTextShield=false;
							if (! (route.backRule.isEmpty() && route.iconRule.isEmpty()) ) {
								// Ways longer than minIconLength get their own marker. Shorter
								// ones are collected for joining.
								if (marker.getDistance()>minIconLength) {
									isTextShield=createMarker(data,marker,route);
								} else joinMarkers(data,item,route);
							}
							// When createMarker has already written a text node, the way is not
							// named again.
							if (! isTextShield) { // if isTextShield is true the text was already added
								if ((route.mark.length()>0) && (route.textRule.isEmpty()))
									item.nameWay(route.mark,minTextLength);
							}
						}
					} else {
						Log.error("Unknown route "+id);
					}
				}
			}
	}

	private void joinMarkers(DataFile data,OSMWay item,Route route) throws IOException {
		PendingWay pending=pendingWays.get(route.id);
		if (pending==null) {
			pending=new PendingWay();
			pendingWays.put(route.id, pending);
		}
		PendingWay.ShortWay way=new PendingWay.ShortWay(item);
		int index=pending.findConnected(way);
		// Connected short pieces are merged until the joined length passes minIconLength. At that
		// point a marker is written and the merged way is not stored again. Otherwise it stays
		// pending for later members of the same route.
		while (index>=0) {
			way.mergeWith(pending.retrieve(index));
			if (way.getDistance()>minIconLength) {
				createMarker(data,way.marker,route);
				// The seed is the route OSM id XOR the way id, so a rerun places the marker the
				// same way. For example, route 5 and way 3 give seed 6.
				way.marker.randomizeMarker(route.osmId ^ item.getId()); // seed depends only on route and way
				return;
			}
			index=pending.findConnected(way);				
		}
		pending.add(way);
		if (pending.size()>maxParts) maxParts=pending.size();
	}
		

	/**
	 * Nodes are stacked: the base node first, then each icon and the text as shadow of the node
	 * before it. Returns true only when a text node was written.
	 */
	private boolean createMarker(DataFile data, WayMarker marker, Route route) {
		boolean textShield=false;
		OSMNode backNode=null;
		OSMNode node=null;
		MapRule rule=(MapRule) route.backRule.getRecord();
		if ((rule!=null) && (rule.active)) {
			backNode=marker.createMark("route_base",(String)route.backRule.get("value"),false);
			if (backNode!=null) {
				setLayer(backNode,"route_base");
				data.write(backNode);
			}
		}
		rule=(MapRule) route.iconRule.getRecord();
		if ((rule!=null) && (rule.active)) {
			if (iconLayer1!=null) {
				if (backNode==null) node=marker.createMark("route_marker", (String)route.iconRule.get("value"),false);
				else {
					node=new OSMNode();
					backNode.setShadow(node);
					String value=(String)route.iconRule.get("value");
					node.setTag("route_marker",value);
					Statistics.registerTag(0, "route_marker", value);
				}
				if (node!=null) {
					node.setTag("render_layer",iconLayer1);
					data.write(node);
				}
			} else Log.error("No layer defined for hiking marks level 1");
		}
		rule=(MapRule) route.icon2Rule.getRecord();
		if ((rule!=null) && (rule.active)) {
			if (iconLayer2!=null) {
				// With no level-1 icon node, the level-2 icon is stacked on the base node. A fresh
				// mark is created only if neither exists.
				if (node==null) node=backNode;
				if (node==null) node=marker.createMark("route_marker", (String)route.icon2Rule.get("value"),false);
				else {
					backNode=node;
					node=new OSMNode();
					backNode.setShadow(node);
					String value=(String)route.icon2Rule.get("value");
					node.setTag("route_marker",value);
					Statistics.registerTag(0, "route_marker", value);
				}
				if (node!=null) {
					node.setTag("render_layer",iconLayer2);
					data.write(node);
				}
			} else Log.error("No layer defined for hiking marks level 2");
		}
		rule=(MapRule) route.textRule.getRecord();
		if ( (route.mark.length()>0) && (rule!=null) && (rule.active)) {
			if (node==null) node=backNode;
			if (node==null) node=marker.createMark("route_text", (String)route.textRule.get("value"),false);
			else {
				backNode=node; 								// Now the icon node combines backRule and markRule.
				node=new OSMNode();
				backNode.setShadow(node);
				String value=(String)route.textRule.get("value");
				node.setTag("route_text",value);
				Statistics.registerTag(0, "route_text", value);
			}
			if (node!=null) {
				node.setTag("name",route.mark);
				data.write(node);
				textShield=true;
			}
		}
		return textShield;
	}

	private void addOutline(Set<String> backgrounds,String backTag,OSMWay item,DataFile data,String layerKey,NodeStore cache) {
		// Once the horse outline exists for this way, the plain outline is skipped. The reverse
		// order draws both.
		if (backTag=="route_outline" && backgrounds.contains("route_horse_outline")) return;
		// Each outline tag is drawn at most once per way, even when several routes share it.
		if (!backgrounds.contains(backTag)) {
			OSMElement mark=item.createOutline();
			mark.setTag("route_marker",backTag);
			Statistics.registerTag(1, "route_marker", backTag);
			setLayer(mark,layerKey);
			data.write(mark);
			backgrounds.add(backTag);
		}
	}

	/**
	 * Determine the render layer ID for the markup tag and cache it per tag and element type.
	 * The mark tag should exist on the element already.
	 * @param mark
	 */
	private void setLayer(OSMElement mark,String tag) {
		// The cache key joins the tag and the element type, because nodes and ways can resolve to
		// different layers for the same tag.
		String key=tag+mark.getType();
		String layerId=layers.get(key);
		if (layerId==null) {
			MapRule rule=MapRule.find(mark,null,false);
			if (rule!=null) {
				layerId=Long.toString(rule.layer.getID());
				layers.put(key, layerId);
			} else {
				Log.error("No render rule for route markup tag "+tag);
			}
		}
		mark.setTag("render_layer",layerId);
	}
	
	/**
	 * Create documentation of markers for webpage.
	 */
	public void generateIconLists() {
		generateIconList("de");
		generateIconList("en");
		generateIconList("it");		
	}

	public void generateIconList(String lang) {
		File iconDir=Dir.getWebFile("symbols");
		iconDir.mkdirs();
		try {
			PrintWriter out=new PrintWriter(new FileOutputStream(Dir.getWebFile("symbols_"+lang+".html")));
			String line=null;
			BufferedReader in=new BufferedReader(new FileReader(Dir.getInputFile("templates/symbol_head_"+lang+".html")));
			while (null!=(line=in.readLine())) out.println(line);
			in.close();
			out.append("<tr>");
			printList(out,"route_marker","marker",0);
			printList(out,"route_base","base",0);
			printList(out,"route_marker","icon",1);
			printList(out,"route_marker","icon",2);
			printList(out,"route_marker","icon",3);
			printList(out,"route_marker","icon",4);
			printList(out,"route_marker","icon",5);
			printList(out,"route_text","text",0);
			out.append("</tr>");
			in=new BufferedReader(new FileReader(Dir.getInputFile("templates/symbol_foot.html")));
			while (null!=(line=in.readLine())) out.println(line);
			in.close();
			out.close();
		} catch (Exception e) {
			Log.log("generating symbol overview ",e);
		}
	}

private final static String[] colors={"blue|yellow","red|green","black|white","orange|purple|brown"};

	private void printList(PrintWriter out,String tag,String value,int colorSet) {
		boolean draw;
		out.append("<td valign=\"top\"><table>\n");
		MapComposer.mr.setIndex(MapRule.SORT_TAGS);
		MapComposer.mr.clearFilter();
		MapComposer.mr.addFilter("active", true);
		MapComposer.mr.addFilter("tag", Condition.EQUAL, tag, false);
		MapComposer.mr.addFilter("value", Condition.EQUAL, value, false);
		MapRule item=MapComposer.mr.goTop();
		while (! MapComposer.mr.eof()) {
			draw=true;
			if (colorSet>0) {
				String[] split=item.value.split("_");
				int set;
				// The colour after the first underscore picks a 1-based set, so "x_red" falls into
				// set 2. Values matching no set get index 4 and are listed only for colorSet 5.
				for (set=0;set<colors.length;set++) if (colors[set].indexOf(split[1])>=0) break;
				if (set+1!=colorSet) draw=false;
			}
			if (draw) {
				out.append("<tr><td>\n");
				MapItem def=item.garmin.getRecord();
				if (def.customize.equals(Customization.ICON)) {
					File link=Dir.getWebFile("symbols/"+item.value+".png");
					out.append("<img src=\"symbols/");
					out.append(link.getName());
					out.append("\">");
					if (!link.exists()) {
						File icon=new File(NDSC.config.get("iconDir"),def.icon);
						NopUtil.copyFile(icon,link);
					}
				}
				out.append("</td>");
				if (def.customize.equals(1)) out.append("<td style=\"color:#"+FieldColor.getColorValue(def.frontColor)+"\"><b>\n");
				else out.append("<td>\n");
				// The text after the first underscore is shown. Without an underscore, pos is -1
				// and the whole value appears.
				int pos=item.value.indexOf("_");
				out.append(" &nbsp; ");
				out.append(item.value.substring(pos+1));
				out.append("</td>\n");
			}
			item=MapComposer.mr.skip();	
		}
		out.append("</table></td>\n\n");
		// The filter is cleared so later users of the rule table do not inherit it.
		MapComposer.mr.clearFilter();
	}


	/**
	 * Register an outer multipolygon way with the pending area icon of its relation, if one was requested.
	 * @param way
	 */
	public void processMultipolyMember(OSMWay way,NodeIndex cache) {
		PendingAreaIcon icon=pendingAreaIcons.get(way.getId());
		if (icon!=null) icon.register(way,cache);
	}


	/**
	 * Create the icons for all pending multipolygon areas and clear the pending list.
	 * @param data
	 * @param reporter
	 * @throws XMLStreamException 
	 */
	public void writePendingAreas(DataFile data,Reporter reporter) throws XMLStreamException {
		// Icons are created once per region after all members have registered. Clearing the list
		// keeps them from being written again.
		for (PendingAreaIcon areaIcon:pendingAreaIcons.values()) {
			areaIcon.create(data,reporter);
		}
		pendingAreaIcons.clear();
	}
	
}
