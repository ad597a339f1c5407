package nop.osm;

import java.util.ArrayList;
import java.util.Locale;

import nop.osmc.edit.Profile;

/**
 * Feld eines festen Rasters über der Erde. Für jedes Feld wird die Dichte der
 * Höhenlinien ermittelt (Tabelle Density, Schlüssel ist {@link #getName()}).
 */
public class Square implements MapArea {

    /** Kantenlänge eines Feldes in Grad */
    public static final double SIZE = 0.25;

    private final int row, col;

    /**
     * @param row Zeile im Raster (Breite / SIZE, abgerundet)
     * @param col Spalte im Raster (Länge / SIZE, abgerundet)
     */
    public Square(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /**
     * Liefert alle Felder, die den Bereich überdecken und den Umriss des Profils schneiden.
     */
    public static ArrayList<Square> split(double lonMin, double lonMax, double latMin, double latMax, Profile p) {
        ArrayList<Square> squares = new ArrayList<Square>();
        int rowMin = index(latMin), rowMax = indexEnd(latMax, rowMin);
        int colMin = index(lonMin), colMax = indexEnd(lonMax, colMin);
        for (int r = rowMin; r <= rowMax; r++) {
            for (int c = colMin; c <= colMax; c++) {
                Square sq = new Square(r, c);
                if (p == null || p.isInsideOutline(sq))
                    squares.add(sq);
            }
        }
        return squares;
    }

    /** Rasterindex des Feldes, das den Wert enthält */
    public static int index(double deg) {
        return (int) Math.floor(deg / SIZE + 1e-9);
    }

    /** Rasterindex des letzten Feldes bis zur oberen Grenze (exklusiv) */
    private static int indexEnd(double deg, int min) {
        return Math.max(min, (int) Math.ceil(deg / SIZE - 1e-9) - 1);
    }

    /**
     * Stabiler Name aus der Rasterposition, z.B. "47.25/11.50"
     */
    public String getName() {
        return String.format(Locale.ROOT, "%.2f/%.2f", getLatMin(), getLonMin());
    }

    @Override
    public double getLonMin() {
        return col * SIZE;
    }

    @Override
    public double getLonMax() {
        return (col + 1) * SIZE;
    }

    @Override
    public double getLatMin() {
        return row * SIZE;
    }

    @Override
    public double getLatMax() {
        return (row + 1) * SIZE;
    }
}
