package nop.osmc.generator;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.ndsc.NDSC;
import nop.osm.DataFile;
import nop.osm.Divider;
import nop.osm.NodeLocation;
import nop.osm.OSMBounds;
import nop.osm.OSMElement;
import nop.osm.OSMNode;
import nop.osm.OSMOutputFile;
import nop.osm.OSMWay;
import nop.osm.TagMatcher;
import nop.osm.nodeindex.NodeIndex;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Profile;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.generator.relation.RelationMapper;

/**
 * Die Klasse OSMMapper bereitet die OSM-Datei für die Erzeugung der Bilder auf.
 * Die Standardroutingdefinitionen werden eingelesen und die Datei wird parallel gefiltert,
 * so dass am Ende der eigentlichen Generierung eine straffe Datei für den Renderprozess
 * übrig bleibt.
 * Hierbei werden Polygone richtig erkannt und Wege die zu Relationen gehören behalten.
 * Die Konvertierungsregeln nehmen Änderungen an den Daten vor.
 * Zusätzlich werden Knoten markiert die für die Routingpunkte relevant sind.
 */
public class OSMMapper extends ParallelWorker {
	
	private Mapper mapper;
	private Reporter reporter;
	/** Liste aller Konvertierungsregeln, die mit Wegen arbeiten */
	private ArrayList<Conversion> wayRules = new ArrayList<Conversion>();
	/** Liste der Konvertierungsregeln, die mit Knoten arbeiten */
	private ArrayList<Conversion> nodeRules = new ArrayList<Conversion>();
	/** Liste aller Tags, die beim Knoten behalten werden sollen */
	private TagMatcher keepTags;
	/** Standardroutingregeln */
	private RuleMatcher ruleMatcher;
	/** Liste der zu beobachtenden Wege */
	private long[] observeWays = null;
	/** Liste der zu beobachtenden Knoten */
	private long[] observeNodes = null;
	/** Clustermanager */
	private ClusterIndex clusters;
	
	/** Ausgabedatei */
	private DataFile data;
	/** Erfasste AdHoc Points-Of-Interest */
	private OSMOutputFile capture;
	/** Stream für optionale getaggte Knoten ausgang beim Routing */
	private DataOutputStream nodeRef;
	/** Zeitpunkt beim Start des Lesen jedes Bereichs */
	private long timeStampStart;
	/** Zeitpunkt beim Lesen des letzten Bereichs */
	private long timeStampLast;
	/** Anzahl gelesener Objekte */
	private int objCount;
	
	/** Gesamtanzahl Zeitstempel */
	private int totalCount;
	
	/** Gesamtrate */
	private int totalRate;
	
	/** größte bisher gesehene Knoten-ID */
	private long highestNodeID;
	
	/** größte bisher gesehene weg-ID */
	private long highestWayID;
	
	/** Erzeuge Küstenlinien */
	boolean generateCoast;

	/**
	 * Erzeugt einen neuen OSM-Datei-Generator
	 * @param wrules Liste über alle Regel, die mit Wegen arbeiten
	 * @param nrules Liste über alle Regel, die nur an Knoten greifen
	 */
	public OSMMapper(
			Mapper m, 
			Reporter r, 
			ArrayList<Conversion> wrules, 
			ArrayList<Conversion> nrules, 
			boolean doCoast) {
		mapper = m;
		reporter = r;
		
		wayRules = wrules;
		nodeRules = nrules;
		
		// State für die für diese Zeichnung gehaltene Tags setzen
		MapComposer.tf.setFilter("keep", true);
		keepTags = new TagMatcher(MapComposer.tf);
		ruleMatcher = new RuleMatcher();
		
		observeWays = initObserver("observeWays");
		observeNodes = initObserver("observeNodes");
		
		generateCoast = doCoast;
	}
	
	/**
	 * Leaves mapper, reporter and both rule lists null.
	 */
	public OSMMapper() {
		this(null, null, null, null, false);
	}
	
	/**
	 * Übersetzt die Eingabedatei
	 * @param inputFile Zu lesende Eingabedatei
	 * @param outputFile Ausgabedatei
	 * @param bounds Bereich der Datei
	 * @param clusters Cluster-Indexzeiger
	 * @return ob die Verarbeitung erfolgreich war
	 */
	public boolean process(
			File inputFile, 
			File additionalFile, 
			File outputFile, 
			OSMBounds bounds, 
			NodeIndex index,
			ClusterIndex clusters,
			Profile p) {
		
		// Datenspeicher setzen
		cache = index;
		this.clusters = clusters;
		// Restricts MapComposer.mr to active rules for the rest of the run.
		MapComposer.mr.setFilter("active", true);
		
		// Ausgabedateien öffnen
		try {
			data = new OSMOutputFile(outputFile, 3);
			// The bounds are written before any element.
			data.write(bounds);
			// The companion file names are made by replacing "data.osm" in the output path, so the
			// output path is expected to contain it.
			capture = new OSMOutputFile(
					new File(outputFile.getPath().replace("data.osm", "capture.osm")), 
					0);
			// The node references are gzip-compressed, so the stream must be closed for the file
			// to be complete.
			nodeRef = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(
					new File(outputFile.getPath().replace("data.osm", "noderefs.dat")))));
		} catch (Exception e) {
			Log.log("opening output files", e);
			return false;
		}
		
		// normale Datei konvertieren
		objCount = 0;
		
		highestNodeID = 0;
		highestWayID = 0;
		
		boolean ok = true;
		// With an additional file, it is read before the input file.
		if (additionalFile == null)
			ok = process(inputFile);
		else
			ok = process(new File[]{additionalFile, inputFile});
		
		// Ausgabedateien schließen
		try {
			// The router's pending areas go into the data file before it is concluded.
			mapper.getRouter().writePendingAreas(data, reporter);
			data.conclude();
			capture.close(true);			
			if (nodeRef != null)
				nodeRef.close();
			
			// The node index is closed here, so it cannot be reused after a successful call.
			index.close();
			return ok;
		} catch (Exception e) {
			Log.log("closing output files", e);
		}
		
		return false;
	}
	
	/**
	 * Übernehme Elemente der Quelldatei in die Zieldatei und lese nötige Hilfsinformationen aus
	 * @param item zu verarbeitendes Element
	 * @return ob die Verarbeitung erfolgreich war
	 */
	protected boolean process(OSMElement item) {
		// Runs on the worker thread once per element, in file order. Returning false ends the
		// worker loop.
		try {
			switch (item.getType()) {
				case 0:						// Node
					// Bestimmte Knoten-IDs überspringen
					long id = item.getId();
					// These two node IDs are dropped without any output.
					if (id == 1964277000L || id == 3470220093L)
						return true;
						
					if (id > highestNodeID)
						highestNodeID = id;
					
					// Tags statistisch auswerten
					if (item.hasTags())
						updateStatistics(item);
					
					// Knoten markieren den wir benötigen werden
					data.write(item);
					
					// Knoten analysieren der Teil einer Mappe ist
					if (item.hasTags()) {
						// The node was already written, so a rejecting conversion withdraws it.
						// The break still reaches the commit below.
						if (!processConversions(data, capture, reporter, clusters, item)) {
							data.remove(item);
							break;
						}
						
						// Standardroutingregeln anwenden
						MapRule rule = ruleMatcher.find(item, cache, false);
						
						// Nur gewisse Tags von diesem Knoten behalten
						adjustTags(item, rule);
						// Tags are trimmed only after the rule lookup, because the lookup needs
						// the full tag set.
						if (rule != null) {
							reporter.process(item, rule);
							
							// Knoten merken der AdHoc-Referenz ist
							if (nodeRef != null) {
								OSMNode node = (OSMNode)item;
								Divider.NodeInfo nref = new Divider.NodeInfo(node);
								nref.writeTo(nodeRef);
							}
						}
					}
					break;
				case 1:						// Way
					long wid = item.getId();
					if (wid > highestWayID)
						highestWayID = wid;
					
					OSMWay way = (OSMWay) item;
					// Ways with fewer than two nodes are dropped before statistics or output.
					if (way.getNodes().size() < 2)
						return true;
					
					if (item.hasTags()) {
						// Küstenlinie nicht speichern
						if (generateCoast && item.tagEquals("natural", "coastline")) {
							// With coast generation on, a way tagged only as coastline is dropped.
							// Otherwise it is kept without its "natural" tag.
							if (item.getTags().size() == 1)
								return true;
							else
								item.removeTag("natural");
						}
						
						// Tags statistisch auswerten
						updateStatistics(item);

						// Informationen für das Routing sammeln
						mapper.getRouter().processRoute(data, cache, way);
					}
					
					// Objekte und alle Relationen speziell Multipolygone verwalten
					data.write(item);
					// Runs for untagged ways too, since they can be relation members.
					mapper.getRouter().processMultipolyMember(way, cache);
						
					// Untersuchen ob für diesen Weg eine Konvertierungsregel vorliegt
					if (item.hasTags()) {
						// Regeln ausführen
						if (!processConversions(data, capture, reporter, clusters, item)) {
							data.remove(item);
							break;
						}
						
						// Standardroutingregeln anwenden
						RelationMapper.MPInfo mpInfo = mapper.getRouter().getMultipolyInfo(way);
						// Multipolygon membership changes which rule matches.
						MapRule rule = ruleMatcher.find(item, cache, mpInfo.isMultipoly);
						
						adjustTags(item, rule);
						
						if (rule != null) {
							if (nodeRef != null)
								writeReferences(way, nodeRef, mpInfo);
						} else if (!mpInfo.isMultipoly && !item.hasTags())
							data.remove(item);
					}
						
					// Fehlerhafte Wege korrigieren
					way.resolveMarkers();

					// Statistische Ausgabe
					showTiming();
					break;
				case 2:						// Relation
					break;
				default:
					break;				
			}
			
			// Ausgaben ggf. wegschreiben
			data.commit();
			capture.commit();
			return true;
		} catch (Exception e) {
			Log.log("while data processing " + item, e);
			return false;
		}
	}
	
	/**
	 * Hilfsfunktion um Zeitmessungen auszugeben
	 */
	private void showTiming() {
		// The first call sets both time stamps.
		if (timeStampStart == 0)
			timeStampStart = timeStampLast = System.currentTimeMillis();

		// About every 50000 objects, the rate is printed in objects per second, and the NodeIndex
		// counters are reset. For example, 50000 objects in 2500 ms give 50000*1000/2500 = 20000.
		if (objCount++ > 50000) {
			long now = System.currentTimeMillis();
			long rate = (50000 * 1000) / (now - timeStampLast);
			totalRate += rate;
			totalCount++;
			System.out.println("rate " + rate + " (" + (totalRate / totalCount) + ") queue: " + queue.size() + " l=" + NodeIndex.statLoad);
			NodeIndex.statLoad = NodeIndex.statCurrent = 0;
			NodeIndex.statCache = NodeIndex.statActive = 0;
			timeStampLast = now;
			objCount = 0;
		}	
	}
	
	/**
	 * Untersucht die Tags des Elements auf Statistikauswertung
	 * @param item Auszutestendes Element
	 */
	private void updateStatistics(OSMElement item) {
		if (!Statistics.isActive())
			return;

		HashMap<String, String> tags = item.getTags();
		for (Map.Entry<String,String> entry: tags.entrySet())
			Statistics.registerTag(item.getType(), entry.getKey(), entry.getValue());
	}

	/**
	 * Übersetzt das Element für die Ausgabe
	 * @param item zu übersetzendes Element
	 * @return false, wenn das Element verworfen werden soll
	 * @see Conversion
	 */
	public boolean processConversions(
			DataFile data, 
			OSMOutputFile capture, 
			Reporter reporter,
			ClusterIndex clusters,
			OSMElement item) throws XMLStreamException, InterruptedException {
		
		// Nodes use nodeRules. Every other type uses wayRules.
		ArrayList<Conversion> rules = wayRules;
		if (item.isType(0))
			rules = nodeRules;
		
		// Rules run in list order. The first failing action rejects the element, and a matching
		// rule marked last ends the scan.
		for (Conversion search: rules) {
			if (!search.matches(item, clusters))
				continue;
			
			// Regeln setzen
			if (!search.executeActions(data, capture, cache, reporter, item))
				return false;
			
			// Letzte Regel geprüft
			if (search.last)
				break;
		}
		return true;
	}
	
	/**
	 * Lösche alle Tags, die nicht im Profil behalten werden sollen
	 * @param el Das zu transformiernde Element
	 * @param rule Welche Tag behalten werden soll
	 */
	private void adjustTags(OSMElement el, MapRule rule) {
		// Standardroutingregeln anwenden
		String used = "XXXX";
		// With no rule, only the keep tags survive.
		if (rule != null)
			used = rule.tag;
		
		// Nur gewisse Tags von diesem Knoten behalten
		Iterator<String> itr = el.getTags().keySet().iterator();
		while (itr.hasNext()) {
			String tag = itr.next();
			if (!(used.equals(tag) || keepTags.contains(tag)))
				itr.remove();
		}
		
		// Tag für Layer setzen
		if (rule != null)
			el.setTag("render_layer", Long.toString(rule.layer.getID()));
	}

	/**
	 * Trägt ausgewählte Knoten des Weges in einer externen Datei ein
	 * @param item Weg
	 * @param ref Ausgabestream
	 * @param mpInfo Multipolygoninformationen des Weges
	 * @throws IOException 
	 */
	private void writeReferences(OSMWay item, DataOutputStream ref, RelationMapper.MPInfo mpInfo) throws IOException {
		ArrayList<Long> nodes = item.getNodes();
		if (nodes == null || nodes.size() < 2) {
			System.out.println("empty/corrupt way " + item);
			return;
		}
		
		int size = nodes.size();

		// weniger Knoten, größere Entfernungen
		int step = Math.min(10, size);
		// The factor is stored as a negative ID. For example, 150 nodes on a large multipolygon
		// give step 10 and factor 10*2*2 = 40, so nodes 0, 10, …, 140 are written with ID -40.
		int factor = step;
		if (mpInfo.isLarge)
			factor *= 2;
		
		// lange Wege werden weitläufiger ausgewertet
		if (size > 100)
			factor *= 2;
				
		// schreibe alle markierten Knoten
		for (int i = 0; i < size; i += step) {
			NodeLocation loc = cache.getNode(nodes.get(i));
			// Nodes missing from the index are skipped.
			if (loc == null) {
				System.out.println("missing node " + nodes.get(i));
				continue;
			}
			
			Divider.NodeInfo info = new Divider.NodeInfo(loc);
			info.setId(-factor);
			info.writeTo(ref);
		}
	}

	/**
	 * Prüft ob ein Tag beim Filtern behalten wird
	 * @param tag zu prüfender Tag
	 * @return ob der Tag behalten wird
	 */
	public boolean isKeepTag(String tag) {
		return keepTags.contains(tag);
	}
	
	/**
	 * Initialisiere eine Liste aus Zahlen
	 * @param name Name des Konfigurationsparameters
	 * @return Liste mit Zahlen oder null
	 */
	private long[] initObserver(String name) {
		String cfg = NDSC.config.get(name);
		if (cfg == null)
			return null;
		
		// Splits on commas followed by optional spaces, so "12, 34,56" gives {12, 34, 56}.
		// Unparsable entries become 0.
		String[] ids = cfg.split(", *");
		long[] list = new long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			try {
				list[i] = Long.parseLong(ids[i]);
			} catch (NumberFormatException e) {
				list[i] = 0;
				Log.error("Invalid id in observation list.");
			}
		}
		return list;
	}
	
	/** Prüft ob die ID auf der Liste steht */
	@SuppressWarnings("unused")
	private boolean isObserved(long[] list, long id) {
		// With no list configured, nothing is observed.
		if (list == null)
			return false;
		
		for (int i = 0; i < list.length; i++)
			if (list[i] == id)
				return true;
		
		return false;
	}
}
