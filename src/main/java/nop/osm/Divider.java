package nop.osm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import nop.Log;
import nop.ndsc.View;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.generator.garmin.Density;

/**
 * Teilt eine Region in Kartensegmente auf. Grundlage sind die Dichte der Objekte
 * (Knoteninformationen, die der OSMMapper in {@code <region>_noderefs.dat} schreibt)
 * und die Dichte der Höhenlinien (Tabelle Density je {@link Square}).
 * Jedes Segment bleibt unter den Grenzen des Profils (maxNodes, maxContour in Tausend);
 * wo die Höhenlinien auch so zu dicht sind, wird der Level des Segments erhöht.
 */
public class Divider {

    /** kleinste Kantenlänge eines Segments in Grad */
    static final double MIN_SIZE = 0.02;
    /** Raster für Teilungslinien in Grad (ergibt eindeutige Segmentnamen) */
    static final double GRID = 0.001;

    /**
     * Ein gewichteter Punkt der Dichtekarte: ein Knoten mit Regel (eigene Id, Gewicht 1)
     * oder ein Stützpunkt eines Weges (negative Id = Gewicht).
     */
    public static class NodeInfo {
        private long id;
        private int lat, lon;   // Grad * 1e7

        /** Knoten mit eigener Id */
        public NodeInfo(OSMNode node) {
            this((NodeLocation) node);
            id = node.getId();
        }

        /** Position ohne Id (Id über {@link #setId(long)}) */
        public NodeInfo(NodeLocation loc) {
            lat = (int) Math.round(loc.getLat() * 1e7);
            lon = (int) Math.round(loc.getLon() * 1e7);
        }

        NodeInfo(long id, int lat, int lon) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
        }

        /** Id setzen; negative Werte bedeuten das Gewicht des Punktes */
        public void setId(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        /** Gewicht: -id bei negativer Id, sonst 1 */
        public long getWeight() {
            return id < 0 ? -id : 1;
        }

        /** Schreibt den Satz: id (long), lat, lon (int, Grad * 1e7) */
        public void writeTo(DataOutputStream out) throws IOException {
            out.writeLong(id);
            out.writeInt(lat);
            out.writeInt(lon);
        }

        /** Liest einen mit {@link #writeTo} geschriebenen Satz */
        static NodeInfo readFrom(DataInputStream in) throws IOException {
            long id = in.readLong();
            int lat = in.readInt();
            int lon = in.readInt();
            return new NodeInfo(id, lat, lon);
        }
    }

    private final Region reg;
    private final long maxNodeId;

    // Dichtekarte der Höhenlinien
    private ArrayList<Square> squares = new ArrayList<Square>();
    private long[] contours = new long[0];

    // Objektpunkte (Grad * 1e7) mit Gewicht
    private int[] lats = new int[1024], lons = new int[1024];
    private long[] weights = new long[1024];
    private int count;
    private int[] order;

    private long maxObjects, maxContours;

    /**
     * @param reg aufzuteilende Region
     * @param maxNodeId größte echte Knoten-Id; Knoten bis zu dieser Id werden nur einmal gezählt
     */
    public Divider(Region reg, long maxNodeId) {
        this.reg = reg;
        this.maxNodeId = maxNodeId;
    }

    /**
     * Lädt die Höhenliniendichte der Felder der Region aus der Tabelle Density
     * (fehlende Felder zählen 0).
     */
    public boolean loadDensityMap(Profile p) {
        try {
            squares = reg.getSquares(p);
            contours = new long[squares.size()];
            View<Density> dn = MapComposer.dn;
            dn.clearFilter();
            for (int i = 0; i < squares.size(); i++) {
                Density den = dn.find("name", squares.get(i).getName());
                contours[i] = den == null ? 0 : den.contours;
            }
            return true;
        } catch (Exception e) {
            Log.log("loading density map for " + reg.name, e);
            return false;
        }
    }

    /**
     * Liest die Knoteninformationen, die beim Erzeugen der Daten geschrieben wurden
     * (Dateiname wie im OSMMapper).
     */
    public boolean loadNodeInformation() {
        File file = new File(reg.getDataFile().getPath().replace("data.osm", "noderefs.dat"));
        if (!file.exists()) {
            Log.error("Keine Knoteninformationen für " + reg.name + ": " + file.getPath());
            return false;
        }

        PresenceIndex seen = new PresenceIndex(maxNodeId);
        count = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new FileInputStream(file))))) {
            while (true) {
                NodeInfo info;
                try {
                    info = NodeInfo.readFrom(in);
                } catch (EOFException eof) {
                    break;
                }
                long id = info.getId();
                if (id > 0 && id <= maxNodeId) {
                    if (seen.contains(id))
                        continue;
                    seen.add(id);
                }
                add(info);
            }
            return true;
        } catch (IOException e) {
            Log.log("reading node information " + file.getName(), e);
            return false;
        }
    }

    private void add(NodeInfo info) {
        if (count == lats.length) {
            int size = count * 2;
            lats = java.util.Arrays.copyOf(lats, size);
            lons = java.util.Arrays.copyOf(lons, size);
            weights = java.util.Arrays.copyOf(weights, size);
        }
        lats[count] = info.lat;
        lons[count] = info.lon;
        weights[count++] = info.getWeight();
    }

    /**
     * Berechnet die Segmente und ersetzt die Segmente der Region in der Tabelle.
     */
    public boolean createSegments(Profile p) {
        maxObjects = Math.max(1, p.maxNodes) * 1000L;
        maxContours = Math.max(1, p.maxContour) * 1000L;
        order = new int[count];
        for (int i = 0; i < count; i++)
            order[i] = i;

        ArrayList<double[]> cells = new ArrayList<double[]>();
        divide(reg.lonMin, reg.lonMax, reg.latMin, reg.latMax, 0, count, cells);

        try {
            View<Segment> sg = MapComposer.sg;
            sg.setFilter("region", reg.id);
            ArrayList<Segment> old = new ArrayList<Segment>();
            for (Segment seg = sg.goTop(); !sg.eof(); seg = sg.skip())
                old.add(seg);
            for (Segment seg : old)
                seg.delete();

            for (double[] cell : cells) {
                Segment seg = sg.create();
                seg.lonMin = cell[0];
                seg.lonMax = cell[1];
                seg.latMin = cell[2];
                seg.latMax = cell[3];
                seg.level = (long) cell[4];
                seg.name = segmentName(reg.name, seg.latMin, seg.lonMin);
                seg.region.set(reg.id);
                seg.update();
            }
            Log.log(1, cells.size() + " Segmente für " + reg.name);
            return true;
        } catch (Exception e) {
            Log.log("creating segments for " + reg.name, e);
            return false;
        }
    }

    /** Name eines Segments: Regionsname und untere linke Ecke in 1/1000 Grad */
    static String segmentName(String region, double lat, double lon) {
        return String.format(Locale.ROOT, "%s_%c%05d_%c%06d", region,
                lat < 0 ? 'S' : 'N', Math.round(Math.abs(lat) / GRID),
                lon < 0 ? 'W' : 'E', Math.round(Math.abs(lon) / GRID));
    }

    /**
     * Teilt die Zelle rekursiv, bis Objekt- und Höhenliniengewicht unter den Grenzen liegen.
     * Die Punkte der Zelle sind order[from..to).
     */
    private void divide(double lonMin, double lonMax, double latMin, double latMax,
            int from, int to, ArrayList<double[]> cells) {
        long objects = 0;
        for (int i = from; i < to; i++)
            objects += weights[order[i]];
        double cont = contourWeight(lonMin, lonMax, latMin, latMax);

        double width = (lonMax - lonMin) * Math.cos(Math.toRadians((latMin + latMax) / 2));
        double height = latMax - latMin;
        boolean canLon = lonMax - lonMin >= 2 * MIN_SIZE, canLat = height >= 2 * MIN_SIZE;
        boolean splitLon = canLon && (width >= height || !canLat);
        double min = splitLon ? lonMin : latMin, max = splitLon ? lonMax : latMax;

        // Höhenlinien werden nur bis zur Feldgröße geteilt, danach steigt der Level
        boolean tooMany = objects > maxObjects;
        boolean tooDense = cont > maxContours
                && (lonMax - lonMin > Square.SIZE + GRID || height > Square.SIZE + GRID);
        if ((!tooMany && !tooDense) || !(canLon || canLat)) {
            long level = Math.max(1, (long) Math.ceil(cont / maxContours));
            cells.add(new double[]{lonMin, lonMax, latMin, latMax, level});
            return;
        }

        double cut = (min + max) / 2;
        if (tooMany)
            cut = median(from, to, splitLon, objects);
        cut = Math.round(cut / GRID) * GRID;
        cut = Math.max(min + MIN_SIZE, Math.min(max - MIN_SIZE, cut));

        int mid = partition(from, to, splitLon, (int) Math.round(cut * 1e7));
        if (splitLon) {
            divide(lonMin, cut, latMin, latMax, from, mid, cells);
            divide(cut, lonMax, latMin, latMax, mid, to, cells);
        } else {
            divide(lonMin, lonMax, latMin, cut, from, mid, cells);
            divide(lonMin, lonMax, cut, latMax, mid, to, cells);
        }
    }

    /** Position, an der das halbe Gewicht der Punkte erreicht ist */
    private double median(int from, int to, boolean lon, long total) {
        int[] values = new int[to - from];
        long[] w = new long[to - from];
        Integer[] idx = new Integer[to - from];
        for (int i = from; i < to; i++) {
            values[i - from] = lon ? lons[order[i]] : lats[order[i]];
            w[i - from] = weights[order[i]];
            idx[i - from] = i - from;
        }
        java.util.Arrays.sort(idx, (a, b) -> Integer.compare(values[a], values[b]));
        long sum = 0;
        for (Integer i : idx) {
            sum += w[i];
            if (sum * 2 >= total)
                return values[i] / 1e7;
        }
        return values[idx[idx.length - 1]] / 1e7;
    }

    /** Ordnet order[from..to) so, dass die Punkte unterhalb von cut vorne liegen */
    private int partition(int from, int to, boolean lon, int cut) {
        int i = from, j = to - 1;
        while (i <= j) {
            int v = lon ? lons[order[i]] : lats[order[i]];
            if (v < cut)
                i++;
            else {
                int t = order[i];
                order[i] = order[j];
                order[j--] = t;
            }
        }
        return i;
    }

    /** Höhenliniengewicht einer Zelle, anteilig nach Fläche der überdeckten Felder */
    private double contourWeight(double lonMin, double lonMax, double latMin, double latMax) {
        double sum = 0;
        for (int i = 0; i < squares.size(); i++) {
            if (contours[i] == 0)
                continue;
            Square sq = squares.get(i);
            double w = Math.min(lonMax, sq.getLonMax()) - Math.max(lonMin, sq.getLonMin());
            double h = Math.min(latMax, sq.getLatMax()) - Math.max(latMin, sq.getLatMin());
            if (w > 0 && h > 0)
                sum += contours[i] * (w * h) / (Square.SIZE * Square.SIZE);
        }
        return sum;
    }
}
