package nop.osmc.generator.contour;

import java.io.IOException;

import nop.ndsc.NDSC;
import nop.osm.MapArea;
import nop.osmc.Dir;

/**
 * Elevation grid of a rectangular area, put together from the 1° tiles of a DEM source
 * (setting "demSource": 0 = Viewfinder Panoramas, 1 = NASA SRTM, 2 = CIAT/CGIAR).
 * The grid has the 3" spacing of the tiles (1200 samples per degree); the area is extended
 * outward to the next grid lines. Grid coordinates count x to the east and y to the north,
 * starting at the south west corner.
 */
public class DemArea {
	/** Viewfinder Panoramas 3" data, downloaded when missing */
	public static final int VIEWFINDER = 0;
	/** NASA SRTM3 data, local .hgt files only */
	public static final int SRTM = 1;
	/** CIAT/CGIAR data: there is no reader for it */
	public static final int CIAT = 2;

	/** samples per degree */
	public static final int SAMPLES = 1200;

	/** value of samples without data */
	public static final float VOID = -32768;

	// source of the tiles in the shared tile cache
	private static int cachedSource = -1;

	private final int source;
	// first and last sample of the area (absolute sample numbers: degrees * SAMPLES)
	private final int xMin, yMin, xMax, yMax;
	// south west corner of the first tile in degrees, number of tiles
	private final int tileLon, tileLat, tilesX, tilesY;

	private DemTile[][] tiles;
	private float minElevation = Float.MAX_VALUE;
	private float maxElevation = -Float.MAX_VALUE;

	/**
	 * @param source DEM source (see {@link #VIEWFINDER}, {@link #SRTM}, {@link #CIAT})
	 */
	public DemArea(int source, double lonMin, double latMin, double lonMax, double latMax) {
		this.source = source;
		// The 1e-6 keeps a bound on a grid line from moving to the next line through rounding
		// error. Example: lonMin 10.5 gives xMin 12600.
		xMin = (int) Math.floor(lonMin * SAMPLES + 1e-6);
		yMin = (int) Math.floor(latMin * SAMPLES + 1e-6);
		// The grid always has at least two samples in each direction, even for an area of zero
		// size.
		xMax = Math.max(xMin + 1, (int) Math.ceil(lonMax * SAMPLES - 1e-6));
		yMax = Math.max(yMin + 1, (int) Math.ceil(latMax * SAMPLES - 1e-6));
		tileLon = Math.floorDiv(xMin, SAMPLES);
		tileLat = Math.floorDiv(yMin, SAMPLES);
		// a last sample on a tile edge is index SAMPLES of the tile before
		tilesX = Math.floorDiv(xMax - 1, SAMPLES) - tileLon + 1;
		tilesY = Math.floorDiv(yMax - 1, SAMPLES) - tileLat + 1;
	}

	/**
	 * @param source DEM source (see {@link #VIEWFINDER}, {@link #SRTM}, {@link #CIAT})
	 */
	public DemArea(int source, MapArea area) {
		this(source, area.getLonMin(), area.getLatMin(), area.getLonMax(), area.getLatMax());
	}

	/**
	 * Loads all tiles of the area (Viewfinder tiles are downloaded if missing)
	 * and determines the range of elevations.
	 * @return true when all tiles are loaded
	 * @throws IOException if the source is not supported or a tile cannot be loaded
	 */
	public boolean load() throws IOException {
		if (source == CIAT)
			throw new IOException("Höhendaten von CIAT/CGIAR werden nicht unterstützt. Andere DEM Datenquelle wählen.");
		if (source != VIEWFINDER && source != SRTM)
			throw new IOException("Unbekannte DEM Datenquelle " + source);

		// the tile cache is shared by the tile classes, which cast its entries
		if (cachedSource != source) {
			DemTile.resetCache();
			cachedSource = source;
		}
		// The cache holds at least all tiles of the area plus four, and never fewer than 20.
		DemTile.setCacheSize(Math.max(20, tilesX * tilesY + 4));

		DemTile[][] loaded = new DemTile[tilesX][tilesY];
		for (int i = 0; i < tilesX; i++) {
			for (int j = 0; j < tilesY; j++) {
				double lon = tileLon + i;
				double lat = tileLat + j;
				HgtTile tile = source == VIEWFINDER ? ViewFinderTile.get(lon, lat) : HgtTile.get(lon, lat);
				if (!tile.load() || tile.isEmpty())
					throw new IOException("Höhendaten nicht verfügbar: " + tile.getFile().getPath());
				// The flag is cleared so that a cached tile is patched only once.
				if (tile.gaps) {
					tile.patch();
					tile.gaps = false;
				}
				loaded[i][j] = tile;
			}
		}
		// Set only after every tile has loaded. When a tile fails, tiles keeps its previous value.
		tiles = loaded;

		// Reset before the scan so that a reload recomputes the range. Without data, min stays
		// above max.
		minElevation = Float.MAX_VALUE;
		maxElevation = -Float.MAX_VALUE;
		for (int y = 0, h = getHeight(); y < h; y++) {
			for (int x = 0, w = getWidth(); x < w; x++) {
				float v = get(x, y);
				if (!isVoid(v)) {
					minElevation = Math.min(minElevation, v);
					maxElevation = Math.max(maxElevation, v);
				}
			}
		}
		return true;
	}

	/** @return number of samples from west to east */
	public int getWidth() {
		return xMax - xMin + 1;
	}

	/** @return number of samples from south to north */
	public int getHeight() {
		return yMax - yMin + 1;
	}

	/**
	 * @param x grid column, 0 = west edge
	 * @param y grid row, 0 = south edge
	 * @return elevation in metres, {@link #VOID} where there is no data
	 */
	public float get(int x, int y) {
		// Outside the grid or before a successful load the result is VOID.
		if (tiles == null || x < 0 || y < 0 || x >= getWidth() || y >= getHeight())
			return VOID;
		int ax = xMin + x;
		int ay = yMin + y;
		// The clamp maps a last sample on a tile border to index SAMPLES of the last tile.
		// Example: ax 13200, tileLon 10 gives i 0 and a local x of 1200.
		int i = Math.min(Math.floorDiv(ax, SAMPLES) - tileLon, tilesX - 1);
		int j = Math.min(Math.floorDiv(ay, SAMPLES) - tileLat, tilesY - 1);
		return tiles[i][j].get(ax - (tileLon + i) * SAMPLES, ay - (tileLat + j) * SAMPLES);
	}

	/** @return longitude of a (fractional) grid column */
	public double getLon(double x) {
		return (xMin + x) / SAMPLES;
	}

	/** @return latitude of a (fractional) grid row */
	public double getLat(double y) {
		return (yMin + y) / SAMPLES;
	}

	/** @return lowest elevation of the loaded area (greater than the highest if there is no data) */
	public float getMinElevation() {
		return minElevation;
	}

	/** @return highest elevation of the loaded area */
	public float getMaxElevation() {
		return maxElevation;
	}

	/** @return true if the sample value means "no data" */
	public static boolean isVoid(float value) {
		// Written with a negation so that NaN counts as void, like VOID and anything below -1000.
		return !(value >= -1000);
	}

	// source chosen in the settings
	private static int getSource() {
		return NDSC.config.getInt("demSource", VIEWFINDER);
	}

	/** @return true if the chosen source provides .hgt files for hill shading by mkgmap */
	public static boolean supportsShading() {
		int source = getSource();
		return source == VIEWFINDER || source == SRTM;
	}

	/** @return folder of the tiles of the chosen source (one that {@link #supportsShading()}) */
	public static String getPath() {
		return Dir.getDemFile(getSource() == SRTM ? "srtm" : ViewFinderTile.SUBDIR, "").getPath();
	}

	/** @return mkgmap's distances of the DEM points per map level for 3" data */
	public static String getDemResolutions() {
		return "3312,13248,26512,53024";
	}
}
