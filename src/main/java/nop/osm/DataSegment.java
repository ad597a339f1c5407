package nop.osm;

import java.util.Locale;

/**
 * Kachel einer Region, die in einem Aufruf der OSM API geladen wird.
 */
public class DataSegment {

    /** kleinste Kantenlänge beim Teilen zu großer Kacheln in Grad */
    static final double MIN_SIZE = 0.001;

    final double latMin, lonMin, latMax, lonMax;

    public DataSegment(double latMin, double lonMin, double latMax, double lonMax) {
        this.latMin = latMin;
        this.lonMin = lonMin;
        this.latMax = latMax;
        this.lonMax = lonMax;
    }

    /**
     * Parameter des API-Aufrufs map: {@code bbox=left,bottom,right,top}
     */
    String getBoxParameter() {
        return String.format(Locale.ROOT, "bbox=%.7f,%.7f,%.7f,%.7f", lonMin, latMin, lonMax, latMax);
    }

    /** ob die Kachel noch geteilt werden kann */
    boolean canSplit() {
        return latMax - latMin >= 2 * MIN_SIZE && lonMax - lonMin >= 2 * MIN_SIZE;
    }

    /** die vier Viertel dieser Kachel */
    DataSegment[] split() {
        double latMid = (latMin + latMax) / 2, lonMid = (lonMin + lonMax) / 2;
        return new DataSegment[]{
                new DataSegment(latMin, lonMin, latMid, lonMid),
                new DataSegment(latMin, lonMid, latMid, lonMax),
                new DataSegment(latMid, lonMin, latMax, lonMid),
                new DataSegment(latMid, lonMid, latMax, lonMax),
        };
    }

    @Override
    public String toString() {
        return getBoxParameter();
    }
}
