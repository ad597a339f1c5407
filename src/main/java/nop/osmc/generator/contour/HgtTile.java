/*
 * Elevation tile of 1201 by 1201 big-endian 16-bit samples, read from a local file or a zipped
 * download into a grid indexed as data[x][y]. Samples below -1000 mark voids. A local file
 * containing voids is deleted on load, and patch can fill voids from their neighbours through Gap.
 * Tiles are obtained from the shared DemTile cache through get, and a sea tile holds no grid and
 * reads as height 0.
 */
package nop.osmc.generator.contour;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import nop.Log;
import nop.osmc.Dir;

public class HgtTile extends DemTile {

	/**
	 * Null until a grid is read; for sea tiles get returns 0 without touching it.
	 */
	float[][] data;
	boolean gaps;

	public HgtTile(double lon, double lat) {
		super(lon, lat, 1201);
	}

	@Override
	public boolean load() throws IOException {
		// Does nothing once a grid or the sea flag is present. A file with voids is deleted and
		// reported like a missing one, while a sea marker file passes because loadData sets
		// seaLevel.
		if (data == null && !seaLevel) {
			boolean loaded = false;
			if (isPresent()) {
				loadData(tile);
				if (gaps) {
					System.out.println("deleting raw data " + getFileName());
					tile.delete();
				} else
					loaded = true;
			}
			if (!loaded)
				Log.error("Es gibt derzeit keine download mirror für die NASA SRTM Daten. Andere Quelle benutzen.");
			return loaded || seaLevel;
		}
		return true;
	}

	public File getFile() {
		return Dir.getDemFile("srtm", getFileName());
	}

	/**
	 * Truncates both coordinates toward zero and prefixes the hemisphere letters, e.g. lat 27.9,
	 * lon -17.4 gives N27W017.hgt.
	 */
	protected String getFileName() {
		String ns = "N";
		int latVal = (int) lat;
		if (lat < 0) {
			ns = "S";
			latVal = (int) -lat;
		}
		String ew = "E";
		int lonVal = (int) lon;
		if (lon < 0) {
			ew = "W";
			lonVal = (int) -lon;
		}
		return String.format("%s%02d%s%03d.hgt", ns, latVal, ew, lonVal);
	}

	/**
	 * Fills voids cheapest first: each pass fills those with at most maxGap missing neighbours,
	 * and the threshold rises only when a pass fills none, so gaps with more known neighbours are
	 * filled before the rest. Looping from the end keeps indices valid while removing.
	 */
	void patch() throws IOException {
		ArrayList<Gap> gaps = new ArrayList<Gap>();
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				if (data[x][y] < -1000) {
					Gap gap = new Gap(x, y);
					gap.evaluate(this);
					gaps.add(gap);
				}
			}
		}

		int maxGap = 0;

		while (!gaps.isEmpty()) {
			System.out.println("gaps in tile: " + gaps.size());
			boolean gapFilled = false;
			for (int i = gaps.size() - 1; i >= 0; i--) {
				Gap gap = gaps.get(i);
				if (gap.getGaps() <= maxGap) {
					gap.fill(this);
					gaps.remove(i);
					gapFilled = true;
				}
			}

			if (!gapFilled)
				maxGap++;
			else {
				// Each filling changes the neighbour counts and averages of the remaining gaps, so
				// they are recomputed before the next pass.
				for (int i = gaps.size() - 1; i >= 0; i--) {
					Gap gap = gaps.get(i);
					gap.evaluate(this);
				}
			}
		}
	}

	@Override
	public void set(int x, int y, float average) {
		// The cast drops the fraction, so 101.25 is stored as 101.
		data[x][y] = (short) average;
	}

	public float get(int x, int y) {
		if (seaLevel)
			return 0;
		return data[x][y];
	}

	/**
	 * Reads the whole file with a single read, and fewer bytes than the grid needs raises
	 * IOException. File row e - y holds data row y, so the first file row becomes data row 1200.
	 */
	void loadData(File tile) throws IOException {
		gaps = false;
		if (isSeaLevelFile())
			return;

		FileInputStream is = new FileInputStream(tile);
		byte[] buffer = new byte[size * size * 2];
		int cnt = is.read(buffer);
		is.close();

		// load data in memory
		if (cnt == buffer.length) {
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			data = new float[size][size];
			for (int x = 0, e = size - 1; x < size; x++) {
				for (int y = 0; y < size; y++) {
					short value = bb.getShort(2 * ((e - y) * size + x));
					data[x][y] = value;
					if (value < -1000)
						gaps = true;
				}
			}
		} else
			throw new IOException("file truncated " + tile.getPath());
	}

	/**
	 * Inverse of the loadData mapping; the absolute puts leave the position at zero, so the
	 * channel write emits all bytes.
	 */
	void saveData(File tile) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(size * size * 2);

		for (int x = 0, e = size - 1; x < size; x++)
			for (int y = 0; y < size; y++) {
				buffer.putShort(2 * ((e - y) * size + x), (short) data[x][y]);
			}
		FileOutputStream out = new FileOutputStream(tile);
		out.getChannel().write(buffer);
		out.close();
	}

	private static String[] CONTINENTS = { "Eurasia/", "Africa/", "Islands/", "North_America/", "South_America/", "Australia/" };

	/**
	 * Tries the continent folders in order: a missing file moves on to the next folder, and any
	 * other failure stops with false. The first stream found is unzipped from its first entry into
	 * a full grid. If no folder has the tile, ok stays true with no grid and a sea marker file is
	 * written.
	 */
	public boolean download() {
		boolean ok = true;
		String baseUrl = "http://dds.cr.usgs.gov/srtm/version2_1/SRTM3/";
		for (int i = 0; i < CONTINENTS.length; i++) {
			InputStream ips = null;
			try {
				URL url = new URL(baseUrl + CONTINENTS[i] + getFileName() + ".zip");
				ips = new BufferedInputStream(url.openStream(), 100000);
			} catch (MalformedURLException e) {
				Log.log("locating srtm file", e);
				ok = false;
				break;
			} catch (FileNotFoundException e) {
				continue;
			} catch (IOException e) {
				Log.log("downloading srtm", e);
				ok = false;
				break;
			}
			try {
				ZipInputStream in = new ZipInputStream(ips);
				in.getNextEntry();
				int bufferLen = size * size * 2;
				byte[] buffer = new byte[bufferLen];
				int total = 0;
				int count = 0;
				// Loops because one read may return fewer bytes; it stops at end of stream or when
				// the buffer is full and the requested length drops to 0.
				while (0 < (count = in.read(buffer, total, bufferLen - total))) {
					total += count;
				}
				in.close();
				if (total == bufferLen)
					readSrtm(ByteBuffer.wrap(buffer));
				else {
					Log.error("Download stream too short");
					ok = false;
				}
			} catch (IOException e) {
				Log.log("downloading srtm", e);
				ok = false;
			}
			break;
		}
		if (ok && data == null)
			writeSeaLevelFile(getFile());
		return ok;
	}

	/**
	 * Uses the same row mapping as loadData: buffer row y lands in data row 1200 - y.
	 */
	protected void readSrtm(ByteBuffer buffer) throws IOException {
		data = new float[size][size];
		gaps = false;
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				short value = buffer.getShort(2 * (y * size + x));
				data[x][size - y - 1] = value;
				if (value < -1000)
					gaps = true;
			}
		}
	}

	/**
	 * The cast assumes the cached cell holds an HgtTile.
	 */
	public static HgtTile get(double lon, double lat) {
		HgtTile tile = (HgtTile) getCache(lon, lat);

		if (tile == null) {
			tile = new HgtTile(lon, lat);
			putCache(tile);
		}

		return tile;
	}

	void saveImage(File tile) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) img.getGraphics();
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, size, size);

		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++) {
				if (data[x][y] < -1000)
					g.setColor(Color.RED);
				else {
					// Shading repeats every 1024 units of height: 1500 gives 375 % 256 = 119.
					int rgb = (int) (Math.abs(data[x][y]) / 4 % 256);
					g.setColor(new Color(rgb, rgb, rgb));
				}
				// Rows are drawn upside down, so data row 0 is the bottom of the image.
				g.fillRect(x, size - y - 1, 1, 1);
			}
		ImageIO.write(img, "png", tile);
	}

	@Override
	public boolean isEmpty() {
		return data == null && !seaLevel;
	}
}
