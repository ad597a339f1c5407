package nop.osmc.generator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import nop.Log;
import nop.ndsc.view.Condition;
import nop.osm.DataDownloader;
import nop.osm.DataSegment;
import nop.osm.OSMElement;
import nop.osm.OSMInputFile;
import nop.osm.OSMOutputFile;
import nop.osm.PresenceIndex;
import nop.osm.nodeindex.NodeIndex;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.edit.convert.MatchRule;

/**
 * Verarbeitet die Daten einer Region
 */
public class RegionMapper {
	
	/** Liste aller Konvertierungsregeln, die mit Wegen arbeiten */
	ArrayList<Conversion> wayRules = new ArrayList<Conversion>();
	/** Liste der Konvertierungsregeln, die mit Knoten arbeiten */
	ArrayList<Conversion> nodeRules = new ArrayList<Conversion>();
	/** Name des Gebiets */
	String name;
	/** Parent mapper für Informationsupdates */
	Mapper mapper;
	/** Reporter zum einsammeln der Rückmeldungen */
	Reporter reporter;
	/** Nutzertagfilter für die Konvertierung der Daten */
	private HashSet<String> renderTags;
	/** Kleinste Suchlänge */
	int minLength;
	/** OSMMapper wird zum abarbeiten der Daten benutzt */
	OSMMapper compiler;
	
	public RegionMapper(Mapper m, Reporter r, Profile p) {
		mapper = m;
		reporter = r;
		
		// Konvertierungsregeln laden und Compiler erzeugen
		initConversions(p);
		// Conversions must be loaded first, since the compiler receives the filled rule lists.
		compiler = new OSMMapper(m, r, wayRules, nodeRules, p.coastlines);
	}
	
	/**
	 * Lädt die Daten einer Region über die API herunter
	 * @param reg Region
	 * @param p Benutzerprofil
	 * @param cmp Anzeige für Statusmeldungen
	 */
	public void downloadRegion(Region reg, Profile p, MapComposer cmp) {
		// Nicht downloadfähige Typen zurückweisen
		if (reg.inputType.getID() != Region.InputType.DOWNLOAD)
			return;
		
		// Wenn diese Datei noch aktuell ist und kein Update gefordert ist, dann Zurück
		long updateInterval = System.currentTimeMillis() - reg.interval * 24L * 3600L * 1000L;
		File checkData = reg.getInputFile();
		// The download is skipped when the file is valid, the profile does not demand ALWAYS and
		// the file is newer than the cutoff.
		if (!Mapper.fileInvalid(checkData) 
				&& p.downloadData.getID() != Profile.Job.ALWAYS
				&& checkData.lastModified() >= updateInterval)
			return;
		
		cmp.setText("Download von Sektion " + reg.name + " gestartet");
		Log.log(2, "Downloading data from API");
		try {
			DataDownloader loader = new DataDownloader(4);
			
			// Quadranten bestücken
			for (double x = reg.latMin; x < reg.latMax; x += reg.step) {
				double xM = Math.min(x + reg.step, reg.latMax);
				for (double y = reg.lonMin; y < reg.lonMax; y += reg.step) {
					double yM = Math.min(y + reg.step, reg.lonMax);
					loader.add(new DataSegment(x, y, xM, yM));
				}
			}

			// Downloader starten
			loader.start();
			
			// Kombinierte Datei generieren, ein Index je Elementtyp
			PresenceIndex[] register = new PresenceIndex[]{
					new PresenceIndex(Mapper.MAX_NODE_ID),
					new PresenceIndex(Mapper.MAX_WAY_ID),
					new PresenceIndex(Mapper.MAX_RELATION_ID)
			};
			
			OSMOutputFile data = new OSMOutputFile(checkData, 0);
			InputStream in = null;
			
			// Download speichern
			OSMElement.setSlim(false);
			while ((in = loader.getNext()) != null) {
				cmp.setText("Daten lesen für " + reg.name + " Sektion " + (loader.getCount() - 1) + "/" + loader.getMax());
				try {
					OSMInputFile doc = new OSMInputFile(in);
					for (OSMElement item = doc.getNext(); item != null; item = doc.getNext()) {
						// Feststellen ob das Element schon eingetragen wurde
						long id = item.getId();
						PresenceIndex presence = register[item.getType()];
						if (presence.contains(id))
							continue;
						
						// nur neue Elemente eintragen
						data.write(item);
						presence.add(id);
						data.commit();
					}
					
					// Eine Datei weniger auf der Liste
					doc.close();
					in.close();
				} catch (Exception e) {
					Log.log("reading data from downloaded file", e);
				}
			}
			
			// Ausgabe abschließen
			data.close();
			
			// Datum für Update-Vergleich speichern
			if (p.storeDate)
				MapComposer.getInstance().storeDate(new Date().getTime());

			cmp.setText("Routen werden analysiert.");
		} catch (Exception e) {
			Log.log("downloading", e);
		}
	}

	/**
	 * Ermittelt die zu verarbeitende Eingabedatei
	 * @param reg Bereich für den die Karte erzeugt wird
	 * @param images Name der Dateien für die gerenderten Bilder
	 * @param p Benutzerprofil
	 * @return zu verarbeitende Eingabedatei oder null, wenn die lokale Datei verwendet wird
	 */
	public File getInputFile(Region reg, ArrayList<String> images, Profile p, MapComposer cmp) {
		// bereits erzeugte Datendatei
		File checkData = reg.getDataFile();
		
		// zu verarbeitende Datei geben
		File inFile = null;
		long inputType = reg.inputType.getID();
		// FILE_FULL reads the data source path directly.
		if (inputType == Region.InputType.FILE_FULL)
			inFile = new File(reg.dataSource);
		else
			inFile = reg.getInputFile();
		
		// falsche Konfiguration ?
		if (!inFile.exists()) {
			Log.error("Input file not found " + inFile.getPath());
			return null;
		}
		
		// Verarbeitung abgeschaltet oder lokale Datei aktuell
		if (p.processData.isEmpty()
				|| !(Mapper.fileInvalid(checkData)
				|| p.processData.equals(Profile.Job.ALWAYS)
				|| inFile.lastModified() > checkData.lastModified())) {
			Log.log(2, "Local file is current: " + checkData.getName());
			images.add(checkData.getName());
			return null;
		}
		
		// Eine neuere Datei liegt vor und es wird eine Verarbeitung gefordert
		Log.log(2, "Newer input file detected");
		return inFile;
	}
	
	/**
	 * Liest eine Kartendatei
	 * @param reg Bereich für den die Karte erzeugt wird
	 * @param inputFile Name der Eingabedatei
	 * @param additionalFile erweiternde Datei oder null
	 * @param images Name der Dateien für die gerenderten Bilder
	 * @param index Knotenindex
	 * @param clusters Cluster Datenindex
	 * @param p Benutzerprofil
	 * @return ob die Verarbeitung erfolgreich war
	 */
	public boolean readMapData(Region reg, File inputFile, File additionalFile, ArrayList<String> images, NodeIndex index, ClusterIndex clusters, Profile p) {
		// Daten für diesen Bereich komplett neu bauen
		File dataFile = reg.getDataFile();

		// Kompilieren, Routing und Sprungpunkte
		if (compiler.process(inputFile, additionalFile, dataFile, reg.getBounds(), index, clusters, p)) {
			images.add(dataFile.getName());
			// Frees the memory of the compile run before returning.
			System.gc();
			return true;
		} else
			return false;
	}
	
	/**
	 * Initialisiert die Listen der Konvertierungsregeln
	 */
	private void initConversions(Profile p) {
		// Prepared conversions are numbered from 1 in table order. One conversion can be in both
		// lists.
		long order = 1;
		
		// Benachrichtigungen während der Aktualisierung abschalten
		MapComposer.co.clearFilter();
		// Notifications stay off while the records are locked and updated.
		MapComposer.tblConversion.enableNotification(false);
		
		Conversion search = MapComposer.co.goTop(); 
		while (!MapComposer.co.eof()) {
			if (search.prepare(p)) {
				if (search.forNode)
					nodeRules.add(search);
				if (search.forWay)
					wayRules.add(search);
				
				search.lock();
				search.order = order++;
				search.update();
			}
			
			// Nächsten Satz positionieren
			search = MapComposer.co.skip();
		}
		MapComposer.tblConversion.enableNotification(true);
		
		// Ein paar virtuelle Konvertierungsregeln eintragen
		addVirtualConversions(wayRules);
	}
	
	/**
	 * Untersucht alle Standardregeln ob sie eine Umwandlungregel in einen Punkt erfordern
	 */
	static public void addVirtualConversions(ArrayList<Conversion> wayRules) {
		// These filters stay set on MapComposer.mr after the call.
		MapComposer.mr.setFilter("topo", TopoClass.POINT);
		MapComposer.mr.addFilter("autoIcon", Condition.NOT_EQUAL, MapRule.AreaIcon.NONE);
		MapComposer.mr.addFilter("active", true);

		MapRule rule = MapComposer.mr.goTop();
		// One way conversion per active point rule with an area icon. It matches tag=value, and a
		// match ends the conversion scan.
		while (!MapComposer.mr.eof()) {
			Conversion conv = new Conversion();
			conv.forWay = true;
			conv.name = "Flächenpunkt für " + rule.tag + "=" + rule.value;
			conv.conditions = new ArrayList<>();
			conv.actions = new ArrayList<>();
			conv.last = true;
			
			ConvertRule search = new ConvertRule();
			search.conversion.set(conv);
			search.tag = rule.tag;
			search.condition.set(MatchRule.Type.EQUAL);
			search.value = rule.value;
			search.prepare();
			conv.conditions.add(search);
			
			// PUBLIC also requires access not matching "private|no". NAMED also requires a name
			// tag.
			if (rule.autoIcon.equals(MapRule.AreaIcon.PUBLIC)) {
				search = new ConvertRule();
				search.conversion.set(conv);
				search.tag = "access";
				search.condition.set(MatchRule.Type.NOT_REGEX);
				search.value = "private|no";
				search.prepare();
				conv.conditions.add(search);
			} else if (rule.autoIcon.equals(MapRule.AreaIcon.NAMED)) {
				search = new ConvertRule();
				search.conversion.set(conv);
				search.tag = "name";
				search.condition.set(MatchRule.Type.PRESENT);
				search.prepare();
				conv.conditions.add(search);
			}
			
			ConvertAction action = new ConvertAction();
			action.action.set(ConvertAction.Type.AREA_MARKER);
			action.rule.set(rule);
			action.conversion.set(conv);
			action.isVirtual = true;
			conv.actions.add(action);
			
			wayRules.add(conv);
			
			// Nächste Regel positionieren
			rule = MapComposer.mr.skip();
		}
	}
}
