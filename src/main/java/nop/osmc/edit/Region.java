/*
 * Holds one map region as a database record: a longitude/latitude box plus settings for how its
 * OSM input is obtained, the tile step, the update interval, the overview colour and the contour
 * spacing. define registers the fields by name, plus an index on order, with the record framework.
 * The file getters build every working file name from the region name through Dir. Segments are
 * read on first request from MapComposer.sg, filtered by this record's id, and then cached.
 * Ordering is delegated to a shared OrderHandler working over MapComposer.rg.
 */
package nop.osmc.edit;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldDouble;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osm.OSMBounds;
import nop.osm.Segment;
import nop.osm.Square;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.tool.OrderHandler;
import nop.tool.OrderedRecord;

public class Region extends Record implements OrderedRecord {

    /**
     * One handler is shared by all regions; setNextOrder passes it this record together with the
     * region table MapComposer.rg.
     */
    public static final OrderHandler orderHandler = new OrderHandler();

    public String name;
    public double lonMin, lonMax, latMin, latMax;

    public Color color;
    public boolean show;

    public long order;

    /**
     * Defaults to SPLIT, so a new region takes its data as an extract from a planet file.
     */
    public Choice inputType = new Choice(new InputType(), InputType.SPLIT);
    public Link planet = new Link();
    public double step;
    public long interval;
    public String dataSource;
    public long obsolete;

    /**
     * Contour spacings, labelled in metres by the editor; RegionEdit.validateEdit requires contMid
     * and contMaj to be whole multiples of contMin, which the defaults 10/50/100 satisfy.
     */
    public long contMin=10, contMid=50, contMaj=100;
    public boolean nameMin, nameMid;


    public Region() {
    	// Color(int) ignores the top byte, so this is opaque white.
    	color = new Color(0x00FFFFFF);
    	interval = 1;
    	step = 0.1;
    }

    public void define() throws NoSuchFieldException, IllegalAccessException {
        // Each field is given by the name of a public member, so renaming a member means changing
        // its string here too.
        addFieldList(new FieldBase[]{
        		new FieldString("name", "Name", FieldFlags.REQUIRED),
        		new FieldDouble("lonMin", "Länge von", FieldFlags.REQUIRED),
        		new FieldDouble("lonMax", "Länge bis", FieldFlags.REQUIRED),
                new FieldDouble("latMin", "Breite von", FieldFlags.REQUIRED),
                new FieldDouble("latMax", "Breite bis", FieldFlags.REQUIRED),
                new FieldLong("interval", "Intervall"),
        		new FieldSwitch("show", "Übersicht"),
        		new FieldDouble("step", "Kachel"),
        		new FieldColor("color", "Übersicht"),
        		new FieldString("dataSource", "Lokale Datei"),
        		new FieldChoice("inputType", "Datenquelle", FieldFlags.NO_EDIT),
        		new FieldLong("contMin", "Mindere Konturen", FieldFlags.REQUIRED | FieldFlags.NO_LIST),
        		new FieldLong("contMid", "Mittlere Konturen", FieldFlags.REQUIRED | FieldFlags.NO_LIST),
        		new FieldLong("contMaj", "Hauptkonturen", FieldFlags.REQUIRED | FieldFlags.NO_LIST),
        		new FieldSwitch("nameMin", "Mindere Höhen", FieldFlags.NO_LIST),
        		new FieldSwitch("nameMid", "Mittlere Höhen", FieldFlags.NO_LIST),
                new FieldLong("order", "--", FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
        		new FieldLink("planet", "Planetfile", "Planet", "name"),
        });

        addIndexList(new Index[]{
        		new Index("nach Folge", "order"),
        });
    }

    public String toString() {
        return name;
    }


    /**
     * Result is in square degrees, not a surface area, and abs makes it independent of bound
     * order; e.g. lon 10..12 and lat 50..51.5 give 2 * 1.5 = 3.
     */
    public double getArea() {
        return Math.abs(latMax-latMin) * Math.abs(lonMax-lonMin);
    }

// special fields

    public class InputType extends ChoiceDef {

        public static final int DOWNLOAD = 0;
        public static final int SPLIT = 1;
        public static final int FILE_FULL = 2;

        public InputType() {
            super(new String[]{"Download vom API server","Ausschnitt aus Planet Datei","Lokale OSM Datei komplett"});
        }
    }

    public File getInputFile() {
        // Only a download uses the plain .osm name; SPLIT and FILE_FULL share the _input.osm.pbf
        // name.
        if(inputType.getID() == InputType.DOWNLOAD) {
            return Dir.getInputFile(name+"_download.osm");
        }
        else {
            return Dir.getInputFile(name+"_input.osm.pbf");
        }
    }

    public File getDataFile() {
        return Dir.getDataFile(name+"_data.osm");
    }

    public String getNodeCache() {
        return Dir.getDataFile(name+"_nodes").getPath();
    }

    public String getClusterIndex() {
        return Dir.getDataFile(name+"_cluster_").getPath();
    }

    public File getRouteFile() {
        return Dir.getDataFile(name+"_routes.osm");
    }

    public File getRelationFile() {
        return Dir.getDataFile(name+"_relations.osm");
    }

    public File getCoastFile() {
        return Dir.getDataFile(name+"_coast.osm");
    }

    private ArrayList<Segment> splits;
    /**
     * The result is cached for the life of this object; if the filter finds nothing, splits stays
     * null, null is returned and the next call queries again. Each uncached call also leaves
     * MapComposer.sg filtered to this region.
     */
    public ArrayList<Segment> getSegments() {
        if(splits == null) {
            MapComposer.sg.setFilter("region", id);
            if(MapComposer.sg.size() > 0) {
                splits = new ArrayList<Segment>(MapComposer.sg.size());
                Segment seg = MapComposer.sg.goTop();
                // goTop returns the first row and skip the next one; eof is tested before each
                // add.
                while(!MapComposer.sg.eof()) {
                    splits.add(seg);
                    seg = MapComposer.sg.skip();
                }
            }
        }
        return splits;
    }

    public ArrayList<Square> getSquares(Profile p) {
        return Square.split(lonMin,lonMax,latMin,latMax, p);
    }

    /**
     * Each constant is the index of its label in the array passed to super.
     */
    public static class Status extends ChoiceDef {

        public static final int CURRENT = 0;
        public static final int DATA     = 1;
        public static final int INPUT    = 2;
        public static final int CONTOUR  = 3;
        public Status() {
            super(new String[]{"  ", "Generieren", "Download","Konturen"});
        }
    }

    @Override
    public long getOrder() {
        return order;
    }

    @Override
    public void setOrder(long val) {
        order = val;
    }

    @Override
    public void setNextOrder() {
        orderHandler.setNextOrder(this, MapComposer.rg);
    }

    /**
     * Arguments are passed in the order lonMin, lonMax, latMin, latMax.
     */
    public OSMBounds getBounds() {
        return new OSMBounds(lonMin, lonMax, latMin, latMax);
    }
}
