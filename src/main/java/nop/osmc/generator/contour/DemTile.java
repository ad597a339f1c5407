/*
 * Abstract base for elevation tiles addressed by longitude and latitude, with a static cache of at
 * most cacheSize tiles that all subclasses share. A tile's cell is found by truncating lon+180 and
 * lat+90 to integers and indexing a 361 by 181 array. A list records insertion order, so the
 * earliest inserted tile is dropped once the list grows past the limit. Subclasses locate and load
 * the data file and read or write samples, and a tile over sea is stored as a short marker file
 * instead of a grid. The nested converter moves, renames and row-flips older data files when
 * updating from an earlier data version.
 */
package nop.osmc.generator.contour;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import nop.Log;
import nop.ndsc.NDSC;
import nop.osmc.Dir;

/** The base class is responsible for caching the tiles */
public abstract class DemTile {

	// maximum number of tiles kept in the cache
	private static int cacheSize = 20;

	/**
	 * Location of the tile's data file, fixed at construction through the subclass's getFile;
	 * isPresent and load work on it.
	 */
	protected File tile;
	protected double lat;
	protected double lon;
	protected int size;
	/**
	 * Set by isSeaLevelFile or writeSeaLevelFile; HgtTile then reads every sample as height zero
	 * and keeps no grid.
	 */
	protected boolean seaLevel;

	public DemTile(double lon, double lat, int size) {
		this.lat = lat;
		this.lon = lon;
		this.size = size;
		tile = getFile();
	}

	public boolean isPresent() {
		return tile.exists();
	}

	public int getSize() {
		return size;
	}

	public abstract File getFile();

	protected abstract String getFileName();

	private static DemTile[][] cache = null;
	private static LinkedList<DemTile> lru = new LinkedList<DemTile>();

	/**
	 * Allocates the array on first use, so it must run before putCache. Example: lon -17.4, lat
	 * 27.9 gives x = (int)162.6 = 162 and y = (int)117.9 = 117; lon from -180 to 180 spans indices
	 * 0 to 360, hence 361 columns.
	 */
	protected static DemTile getCache(double lon, double lat) {
		if (cache == null) {
			cache = new DemTile[361][181];
		}

		int x = (int) (lon + 180.);
		int y = (int) (lat + 90.);

		return cache[x][y];
	}

	/**
	 * Stores the tile in its cell and appends it to the insertion list. When the list exceeds
	 * cacheSize, the oldest entry is removed and its cell cleared, so with the default of 20 and
	 * no reset the 21st insert evicts the first. Relies on getCache having allocated the array.
	 */
	protected static void putCache(DemTile tile) {
		int x = (int) (tile.lon + 180.);
		int y = (int) (tile.lat + 90.);

		cache[x][y] = tile;
		lru.addLast(tile);

		if (lru.size() > cacheSize) {
			tile = lru.removeFirst();
			x = (int) (tile.lon + 180.);
			y = (int) (tile.lat + 90.);
			cache[x][y] = null;
		}
	}

	/**
	 * Drops both the array and the list; the array is rebuilt on the next getCache call.
	 */
	public static void resetCache() {
		cache = null;
		lru.clear();
	}

	public static void setCacheSize(int cacheSize) {
		DemTile.cacheSize = cacheSize;
	}

	public static void main(String[] args) {
		DemArea area;
		area = new DemArea(DemArea.VIEWFINDER, -17.4, 27.9, -16.0, 28.6);
		try {
			area.load();
			ContourAssembler assembler = new ContourAssembler(area);
			assembler.open(new File("p:\\Tmp\\minuscontour.osm"), 0);
			assembler.setClassification(100, 50, true, false);
			ContourTracer ct = new ContourTracer(assembler);
			ct.setElevationData(area);
			long start = System.currentTimeMillis();
			ct.calculateContours(10);
			System.out.println("Zeit " + (int) ((System.currentTimeMillis() - start) / 1000));
			assembler.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the file with a four-byte marker and flags the tile as sea; isSeaLevelFile
	 * recognises such files by that length alone. A write failure is only logged and leaves
	 * seaLevel unchanged.
	 */
	protected void writeSeaLevelFile(File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write("Meer".getBytes());
			out.close();
			seaLevel = true;
		} catch (IOException e) {
			Log.log("writing sea level file ", e);
		}
	}

	/**
	 * Any data file of exactly four bytes counts as sea, and the result is stored in seaLevel as a
	 * side effect.
	 */
	protected boolean isSeaLevelFile() {
		seaLevel = getFile().length() == 4;
		return seaLevel;
	}

	// high level functions
	public abstract boolean load() throws IOException;

	public abstract boolean isEmpty();

	public abstract float get(int x, int y);

	public abstract void set(int x, int y, float average);

	/**
	 * Compares version strings lexicographically: "1.0" and "1.1" trigger conversion of all three
	 * data sets, while "1.2" does not.
	 */
	public static void updateData(String fromVersion) {

		if (fromVersion.compareTo("1.1") <= 0) {
			DemConverter converter = new DemConverter();
			converter.convertCIAT();
			converter.convertVFP();
			converter.convertSRTM();
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	static class DemConverter {
		private File demDir;

		public DemConverter() {
			demDir = new File(NDSC.config.get("demDir"));
		}

		/**
		 * Moves each file into the named DEM subdirectory, creating it if needed, and strips a
		 * leading vfp_ from the name, so vfp_X.hgt becomes X.hgt.
		 */
		private void move(File[] files, String subdir) {
			File dir = Dir.getDemFile(subdir, "");
			dir.mkdirs();
			for (File file : files) {
				String name = file.getName();
				if (name.startsWith("vfp_"))
					name = name.substring(4);
				System.out.println("Moving " + file.getName());
				File newFile = new File(dir, name);
				file.renameTo(newFile);
			}
		}

		/**
		 * Reverses the row order of a 1201 by 1201 grid of 16-bit values in place and rewrites the
		 * file, so the first row becomes the last.
		 */
		private void flipHGT(File hgt) {
			System.out.println("Converting "+hgt.getName());
			int size = 1201;
			try {
				FileInputStream is = new FileInputStream(hgt);
				byte[] buffer = new byte[size * size * 2];
				is.read(buffer);
				is.close();
				ByteBuffer bb = ByteBuffer.wrap(buffer);
				// Only the first half of the rows is visited, swapping row y with row 1200 - y;
				// row 600 is the middle and stays put, and going further would swap the pairs
				// back.
				for (int y = 0, e = size - 1, e2 = size / 2; y < e2; y++) {
					for (int x = 0; x < size; x++) {
						int index1 = 2 * (y * size + x);
						int index2 = 2 * ((e - y) * size + x);
						short val = bb.getShort(index1);
						bb.putShort(index1, bb.getShort(index2));
						bb.putShort(index2, val);
					}
				}
				// The absolute getShort and putShort calls leave the buffer position at zero, so
				// the channel write emits the whole grid.
				FileOutputStream out = new FileOutputStream(hgt);
				out.getChannel().write(bb);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void convertCIAT() {
			File[] ciatTifs = demDir.listFiles((file) -> {
				String name = file.getName();
				return !file.isDirectory() && name.startsWith("srtm") && name.endsWith(".dem");
			});
			move(ciatTifs, "ciat");
		}

		public void convertVFP() {
			File[] containers = demDir.listFiles((file) -> {
				return !file.isDirectory() && file.getName().endsWith(".cont");
			});
			move(containers, "vfp");

			// Marker files are under ten bytes and grids over a thousand, so these filters
			// separate sea tiles from height data; height files are flipped before they are moved.
			File[] vfpSea = demDir.listFiles((file) -> {
				return !file.isDirectory() && file.getName().startsWith("vfp_") && file.length() < 10;
			});
			move(vfpSea, "vfp");

			File[] vfpHgt = demDir.listFiles((file) -> {
				return !file.isDirectory() && file.getName().startsWith("vfp_") && file.length() > 1000;
			});
			for (File hgt : vfpHgt)
				flipHGT(hgt);
			move(vfpHgt, "vfp");
		}

		public void convertSRTM() {
			File[] srtmSea = demDir.listFiles((file) -> {
				return !file.isDirectory() && file.getName().endsWith(".hgt") && file.length() < 10;
			});
			move(srtmSea, "srtm");

			File[] srtmHgt = demDir.listFiles((file) -> {
				return !file.isDirectory() && file.getName().endsWith(".hgt") && file.length() > 1000;
			});
			for (File hgt : srtmHgt)
				flipHGT(hgt);
			move(srtmHgt, "srtm");
		}
	}
}
