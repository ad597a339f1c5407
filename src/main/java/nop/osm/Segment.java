package nop.osm;

import java.io.File;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldDouble;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.osmc.Dir;

/**
 * Kartensegment: rechteckiger Teil einer Region, der als eigene Garmin-Kachel
 * erzeugt wird. Die Segmente werden vom {@link Divider} berechnet.
 */
public class Segment extends Record implements MapArea {

    /** Name, beginnt immer mit dem Namen der Region */
    public String name;
    /** Region, zu der das Segment gehört */
    public Link region = new Link();
    /** Begrenzung in Grad */
    public double lonMin, lonMax, latMin, latMax;
    /** Faktor für den Abstand der Höhenlinien (mindestens 1) */
    public long level = 1;

    /**
     * Felder definieren
     */
    @Override
    public void define() throws NoSuchFieldException, IllegalAccessException {
        // The first argument of each field is the name of a public member of this class.
        addFieldList(new FieldBase[]{
                new FieldString("name", "Name"),
                new FieldLink("region", "Region", "Regions", "name", FieldFlags.NO_EDIT),
                new FieldDouble("lonMin", "Länge von"),
                new FieldDouble("lonMax", "Länge bis"),
                new FieldDouble("latMin", "Breite von"),
                new FieldDouble("latMax", "Breite bis"),
                new FieldLong("level", "Level", FieldFlags.NO_SHOW),
        });

        addIndexList(new Index[]{
                new Index("nach Name", "name"),
                new Index("nach Region", "region"),
        });
    }

    public String getName() {
        return name;
    }

    @Override
    public double getLonMin() {
        return lonMin;
    }

    @Override
    public double getLonMax() {
        return lonMax;
    }

    @Override
    public double getLatMin() {
        return latMin;
    }

    @Override
    public double getLatMax() {
        return latMax;
    }

    /**
     * Datei mit den Daten dieses Segments (Ausgabe des {@link OSMSplitter}).
     * Das Format folgt {@link OSMOutputFile#getBestMode()}.
     */
    public File getDataFile() {
        // Must match the format the splitter writes: mode 2 means PBF, any other mode OSM XML.
        String suffix = OSMOutputFile.getBestMode() == 2 ? "_data.pbf" : "_data.osm";
        return Dir.getIntermediateFile(name + suffix);
    }

    /**
     * Nach Ebenen sortierte Daten für mkgmap; Inhalt und Endung passen zusammen.
     */
    public File getGarminFile() {
        // Uses the same mode test as getDataFile. The suffix has to agree with what is written
        // into the file, so the XML modes get .osm.gz.
        String suffix = OSMOutputFile.getBestMode() == 2 ? "_garmin.pbf" : "_garmin.osm.gz";
        return Dir.getDataFile(name + suffix);
    }

    /**
     * Höhenlinien dieses Segments
     */
    public File getContourFile() {
        return Dir.getIntermediateFile(name + "_contour.osm");
    }

    /**
     * Begrenzung als Element für die Ausgabedatei
     */
    public OSMBounds getBounds() {
        return new OSMBounds(lonMin, lonMax, latMin, latMax);
    }

    /**
     * Prüft, ob eine Position innerhalb des Segments liegt (Ränder eingeschlossen)
     */
    public boolean contains(double lat, double lon) {
        // Edges are inclusive, so a position on the border shared by two neighbouring segments
        // lies in both.
        return lat >= latMin && lat <= latMax && lon >= lonMin && lon <= lonMax;
    }

    @Override
    public String toString() {
        return name;
    }
}
