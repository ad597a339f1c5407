/*
 * Holds one parameter set for building maps as a Record. The public fields carry the settings, and
 * define maps each of them to a labelled column with display flags. regionIDs holds a ^-separated
 * id string that readRegions parses into the private selected set. containsRegion, contains,
 * getRegions and getSegments all read that set, so readRegions must run first. In the same way
 * readOutline fills the private outline that isInsideOutline tests. Job and PolygonJob supply the
 * three labelled values for the Choice fields.
 */
package nop.osmc.edit;

import com.seisw.util.geom.Poly;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osm.MapArea;
import nop.osm.Segment;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.Options;
import nop.osmc.edit.overview.Outline;

/**
 * Parameterprofile für die Erzeugung von Karten.
 *
 */
public class Profile extends Record {
    public String name;
    public boolean fetchData;
    /**
     * The Choice fields built with Job.NEEDED as second argument (downloadPlanet, cutData,
     * downloadData, processData, composeMap, garminContour, kosmosData) differ from downloadSRTM
     * and fillDB, which pass no second argument.
     */
    public Choice downloadPlanet = new Choice(new Job(),Job.NEEDED);
    public Choice cutData = new Choice(new Job(),Job.NEEDED);
    public String cuttingPolygon;
    public Choice cutPolygon = new Choice(new PolygonJob());
    public boolean coastlines;
    public Choice downloadData = new Choice(new Job(),Job.NEEDED);
    public Choice downloadSRTM = new Choice(new Job());
    public boolean storeDate;
    public Choice processData = new Choice(new Job(), Job.NEEDED);
    public boolean rapid;
    public boolean createReport;
    public String postProcess;
    /**
     * Shown as "Nodecache" with HIDE_ZERO, so 0 leaves the column blank.
     */
    public long cacheSize = 1000;
    public String additionalData;
    public boolean statistic;
    public boolean autoExit;
    public boolean noBuilding;
    public boolean generateGarmin;
    public Choice composeMap = new Choice(new Job(), Job.NEEDED);
    public Choice garminContour = new Choice(new Job(),Job.NEEDED);
    public boolean hillShading;
    public boolean baseCamp;
    public boolean uploadMap;
    public boolean exportMap;
    public boolean buildMap;
    public String segmentSize;
    /**
     * This default contains spaces, which ProfileEdit.validateEdit rejects while generateGarmin is
     * set, so it must be changed before a Garmin profile can be saved.
     */
    public String mapDescription = "OSM Karte von Composer";
    public String familyName;
    public String copyrightMessage;
    public long familyId;
    public long productCode = 1;
    /**
     * A number rather than text; getMapImage and getTypImage append four digits to its decimal
     * form.
     */
    public long imageName;
    public boolean createSegments;
    public boolean dummy2;
    public long maxNodes=2000;
    public long maxContour = 100;
    public String options="default_options";
    public boolean generateKosmos;
    public Choice kosmosData = new Choice(new Job(),Job.NEEDED);
    public String kosmosProject;
    public boolean generateMapnik;
    public Choice fillDB = new Choice(new Job());
    public boolean mapnikContour;
    public boolean mapnikHills;
    public boolean mapnikRelief;
    public boolean mapnikStyle;
    public boolean mapnikServer;
    public boolean mapnikList;
    public String database = "gis";
    /**
     * Each id is followed by a ^, for example "12^7^". ProfileEdit writes it together with
     * regionNames and regionCount.
     */
    public String regionIDs;
    public String regionNames;
    public long regionCount;

    /**
     * Hier werden die Ids der ausgewählten Regionen gespeichert.
     */
    private Set<Long> selected;
    /**
     * Bei einem Profil mit Outline wird sie hier eingelesen.
     */
    private Poly outline;

    /**
     * Übliche Auswahlmöglichkeiten für Jobs.
     */
    public static class Job extends ChoiceDef {
        /**
         * The constant values equal the positions of the labels passed to super, so OFF selects
         * "Aus", NEEDED "Bei Bedarf" and ALWAYS "Immer".
         */
        public static final int OFF = 0;
        public static final int NEEDED = 1;
        public static final int ALWAYS = 2;
        
        public Job() {
            super(new String[]{"Aus", "Bei Bedarf", "Immer"});
        }
    }
    /**
     * Auswahlmöglichkeiten für das Schnittpolygon.
     */
    public static class PolygonJob extends ChoiceDef {
        /**
         * Same scheme as Job: index 0 "Aus", 1 "Erzeugen", 2 "Verwenden". Only USE makes
         * readOutline load a polygon.
         */
        public static final int OFF = 0;
        public static final int CREATE = 1;
        public static final int USE = 2;
        
        public PolygonJob() {
            super(new String[]{"Aus", "Erzeugen", "Verwenden"});
        }
    }
    
    @Override
    public void define() throws NoSuchFieldException, IllegalAccessException {
        // Mapnik columns are neither listed nor shown. They are combined with ACTION for
        // generateMapnik.
        long mapnikFlags = FieldFlags.NO_LIST | FieldFlags.NO_SHOW;
        // When doIgor is false, generateKosmos, kosmosData and kosmosProject are marked
        // DEPRECATED. Otherwise they become an action, a plain choice and a required string.
        boolean doIgor = Options.doIgor();
        //Spaltendefinition
        addFieldList(new FieldBase[]{
                
                new FieldString("name", "Name", FieldFlags.REQUIRED),
                new FieldSwitch("fetchData", "Daten", FieldFlags.ACTION),
                new FieldChoice("downloadPlanet", "Planet"),
                new FieldChoice("cutData", "Schneiden"),
                new FieldChoice("downloadData", "API"),
                new FieldChoice("cutPolygon", "Poly"),
                new FieldChoice("processData", "OSMC"),
                new FieldSwitch("generateGarmin", "Garmin", FieldFlags.ACTION),
                
                new FieldSwitch("baseCamp", "BaseCamp"),
                new FieldSwitch("uploadMap", "Upload"),
                new FieldSwitch("generateMapnik", "Mapnik", mapnikFlags | FieldFlags.ACTION),
                new FieldChoice("fillDB", "Update", mapnikFlags ),
                new FieldString("regionIDs", "--", FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
                new FieldString("regionNames", "Regionen", FieldFlags.NO_SHOW),
                new FieldLong("regionCount", "Regionen", FieldFlags.NO_SHOW),
                new FieldSwitch("mapnikContour","Relief", mapnikFlags),
                new FieldChoice("garminContour", "Konturen"),
                new FieldSwitch("exportMap", "Zippen"),
                new FieldString("database", "DB", mapnikFlags),
                new FieldSwitch("mapnikHills","Gelände", mapnikFlags),                
                new FieldSwitch("mapnikRelief", "Tiles", mapnikFlags),
                
                new FieldString("cuttingPolygon", "Polygon"),
                new FieldString("mapDescription", "Beschreibung", FieldFlags.REQUIRED),
                new FieldString("familyName", "Kartenname", FieldFlags.REQUIRED),
                new FieldLong("familyId", "KartenID", FieldFlags.REQUIRED),
                new FieldLong("productCode", "ProduktID", FieldFlags.REQUIRED),
                new FieldLong("imageName", "Dateiname"),
                new FieldSwitch("mapnikServer","Server", mapnikFlags),
                new FieldSwitch("storeDate", "Datum"),
                new FieldSwitch("createReport", "Bericht"),
                new FieldSwitch("mapnikStyle","Styles", mapnikFlags),
                new FieldSwitch("noBuilding", "ohne Geb.", mapnikFlags),
                
                new FieldString("postProcess", "Batchdatei"),
                new FieldLong("cacheSize", "Nodecache", FieldFlags.HIDE_ZERO),
                new FieldSwitch("createSegments", "Kacheln"),
                new FieldSwitch("dummy2", "--", FieldFlags.DEPRECATED),
                
                new FieldLong("maxNodes", "Dichte", FieldFlags.HIDE_ZERO),
                new FieldLong("maxContour", "Contourlimit", FieldFlags.HIDE_ZERO),
                new FieldChoice("composeMap", "Karte"),
                new FieldString("additionalData", "Zusatzdaten"),
                new FieldString("options","Mkgmap Optionen", FieldFlags.REQUIRED),

                new FieldSwitch("statistic","Statistik"),
                new FieldSwitch("mapnikList","Prerender", mapnikFlags),
                new FieldSwitch("generateKosmos","Maperitive", (doIgor?FieldFlags.ACTION:FieldFlags.DEPRECATED)),
                new FieldChoice("kosmosData","Daten", (doIgor?0:FieldFlags.DEPRECATED)),
                new FieldString("kosmosProject","Projekt",doIgor?FieldFlags.REQUIRED:FieldFlags.DEPRECATED),
                new FieldSwitch("autoExit", "Beenden"),
                
                new FieldSwitch("buildMap","Image"),
                new FieldSwitch("rapid", "Schnell"),
                new FieldSwitch("coastlines", "Küste"),
                new FieldString("copyrightMessage","Copyright"),
                new FieldSwitch("hillShading", "Schummerung"),
                
        });

        //Standard Indexdefinition für Dialogliste
        addIndexList(new Index("nach Name", "name"));
}

    /**
     * Returns the bare name, which is null until one is set.
     */
    public String toString() {
        return name;
    }

    /**
     * Eine Liste der ausgewählten Regionen liegt zunächst als durch ^
     * getrennter String vor. Hier wird der String aufgeteilt und in ein Hashset
     * umgesetzt.
     */
    public void readRegions() {
        // String.split drops trailing empty parts, so "12^7^" yields {"12","7"}. An empty
        // regionIDs yields {""}, which the length check skips and leaves an empty set.
        String[] ids = regionIDs.split("\\^");
        // A fresh set on every call, so ids removed from regionIDs no longer count.
        selected = new HashSet<Long>();
        for (String idTxt : ids) {
            if (idTxt.length()>0) {
                // A part that is not a valid long makes Long.parseLong throw
                // NumberFormatException.
                long id = Long.parseLong(idTxt);
                selected.add(id);
            }
        }
    }
    
    /**
     * Works only after readRegions, because selected stays null until then.
     */
    public boolean containsRegion(long id) {
        return selected.contains(id);
    }
    public boolean contains(Region reg) {
        return selected.contains(reg.id);
    }

    /**
     * Liefert den Namen des Kartenimages zurück.
     */
    public String getMapImage() {
        // Appends four digits to the decimal text, so imageName 8400 gives "84000001". getTypImage
        // gives "84000000" for the same value.
        return Long.toString(imageName)+"0001";
    }
    /**
     * Liefert den Typfilenamen zurück.
     */
    public String getTypImage() {
        return Long.toString(imageName)+"0000";
    }

    /**
     * Liefert eine Liste der Regionobjekte für dieses Profil.
     */
    public ArrayList<Region> getRegions() {
        ArrayList<Region> regions = new ArrayList<Region>();
        // Tests every Region returned by goTop and then skip until eof reports true, keeping those
        // whose id is in selected. The order follows that traversal.
        Region reg = MapComposer.rg.goTop();
        while (!MapComposer.rg.eof()) {
            if (contains(reg)) {
                regions.add(reg);
            }
            reg = MapComposer.rg.skip();
        }
        return regions;
    }

    /**
     * Liefert die Segmente aller Regionen dieses Profils.
     */
    public ArrayList<Segment> getSegments() {
        ArrayList<Segment> segments = new ArrayList<Segment>();
        // Same traversal as getRegions, but collects the segments of each matching region into one
        // list.
        Region reg = MapComposer.rg.goTop();
        while (!MapComposer.rg.eof()) {
            if (contains(reg)) {                
                segments.addAll(reg.getSegments());
            }
            reg = MapComposer.rg.skip();
        }
        return segments;
    }
    /**
     * Wenn ein Outline als Filter vorhanden ist, wird er hier ausgelesen.
     */
    public Poly readOutline() {
        // Cleared first so that a profile no longer set to USE stops filtering after the next
        // call.
        outline = null;
        if (cutPolygon.equals(PolygonJob.USE)) {
            // cuttingPolygon is resolved through Dir.getInputFile before Outline.load reads it.
            outline = Outline.load(Dir.getInputFile(cuttingPolygon));
        }
        return outline;
    }
    
    /**
     * Prüft, ob der Bereich den Outline dieses Profils schneidet.
     * Ohne Outline ist jeder Bereich nutzbar.
     */
    public boolean isInsideOutline(MapArea seg) {
        // With no outline loaded (readOutline not called, or the choice is not USE), every area
        // passes.
        if (outline == null) {
            return true;
        }
        return Outline.intersects(outline, seg);
    }
}
