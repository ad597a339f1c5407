/*
 * Stores one regional OSM extract: its name, download address, size in kilobytes and bounding box.
 * refresh rebuilds the table from the poly files in a local zip. For each entry it derives the
 * download address, reads the bounds from the poly file, asks the server for the file length and
 * flags records that are missing on the server or no longer listed. Records checked within the
 * last 30 days are left alone, and a stored size is only ever replaced by one at least as large.
 */
package nop.osmc.edit;

import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldDouble;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.osmc.Dir;
import nop.osmc.MapComposer;

/**
 * Regional planet source to read OSM data from. 
 */
public class PlanetFile extends nop.ndsc.Record implements nop.osm.MapArea {
	public static final String GEOFABRIK_ROOT = "http://download.geofabrik.de/";
	public String name;
	public String url;
	public long size;
	public double lonMin, lonMax, latMin, latMax;
	public long lastUpdate;

	public static class OnlineSize {
		/**
		 * BLOCKED stands for any failure that should stop further requests, not only an explicit
		 * refusal.
		 */
		enum Status { OK, NOT_FOUND, BLOCKED };
		long size;
		Status status;

		public OnlineSize(long size, Status status) {
			this.size = size;
			this.status = status;
		}

		public long getSize() {
			return size;
		}

		public Status getStatus() {
			return status;
		}
	}

	public void define() throws NoSuchFieldException,
			IllegalAccessException {
		addFieldList(new FieldBase[] {
			new FieldString("name", "Planetfile"),
			new FieldString("url", "Download URL"),
			new FieldLong("size", "Größe", FieldFlags.REQUIRED),
			new FieldDouble("lonMin", "Länge von", FieldFlags.REQUIRED),
			new FieldDouble("lonMax", "Länge bis", FieldFlags.REQUIRED),
			new FieldDouble("latMin", "Breite von", FieldFlags.REQUIRED),
			new FieldDouble("latMax", "Breite bis", FieldFlags.REQUIRED),
			new FieldLong("lastUpdate", "--", FieldFlags.NO_LIST | FieldFlags.NO_SHOW)
			} );
		addIndexList(new nop.ndsc.Index[] {
			new nop.ndsc.Index("nach URL", "url"),
			new nop.ndsc.Index("nach Name", "name"),
		});
	}
	
	public String toString() {
		return name;
	}

	/**
	 * The cast to long comes before the multiplication: 30*24*3600*1000 = 2,592,000,000, which
	 * would overflow an int.
	 */
	private static long REFRESH_INTERVAL =
		(long) 30 * 24 * 3600 * 1000;	// 30 days in millis

	public static void refresh() {
		nop.ndsc.View<PlanetFile> pf = MapComposer.pf;
		java.util.Date date = new java.util.Date();
		long currentTime = date.getTime();
		long refreshTime = currentTime - REFRESH_INTERVAL;
		pf.clearFilter();

		final java.util.HashSet<String> validNames = new java.util.HashSet<String>();
		nop.zip.UnZip unzip = new nop.zip.UnZip(new java.io.File("geofabrik_polys.zip"));
		nop.zip.ArchiveEntry[] polys = unzip.list();
		boolean keepRunning = true;
		// keepRunning drops to false on BLOCKED, which ends the scan after the current record has
		// been saved.
		for (int i = 0; keepRunning && i < polys.length; ++i) {
			String name = polys[i].getName();
			// support one dir
			String subDir = "";
			// Only the last slash is split off, so "europe/germany.poly" gives subDir "europe/"
			// and name "germany.osm"; a name with a leading slash alone keeps no subdirectory.
			int pos = name.lastIndexOf("/");
			if (pos > 0) {
				subDir = name.substring(0, pos + 1);
				name = name.substring(pos + 1);
			}
			name = name.replace(".poly", ".osm");
			// The name is added before the freshness check, so recently updated records still
			// count as present during the deletion pass.
			validNames.add(name);
			PlanetFile planet = pf.find("name", name);
			if (planet != null) {
				if (planet.lastUpdate > refreshTime)
					continue;
				planet.lock();
			} else {
				planet = pf.create();
				planet.name = name;
			}
System.out.println(subDir + name);

			// For the example above the address becomes the root +
			// "europe/germany-latest.osm.pbf"; getPolyFile reverses this mapping.
			planet.url = GEOFABRIK_ROOT + subDir +
				name.replace(".osm", "-latest.osm.pbf");
			planet.readBounds();
			OnlineSize onlineSize = planet.getOnlineSize();
			// The server reports bytes; dividing by 1024 stores kilobytes, the same unit used by
			// PlanetListerJob.
			long size = onlineSize.getSize() / 1024; 
			switch(onlineSize.getStatus()) {
				case OK:
					// A reachable file clears the warning color, but a smaller size than the
					// stored one leaves size and lastUpdate unchanged, so it is checked again on
					// the next run.
					planet.colorIndex = 0;
					if (size >= planet.size) {
						planet.size = size;
						planet.lastUpdate = currentTime;
					}
					break;
				case NOT_FOUND:
					nop.Log.error("Planetfile not found on server " + name);
					planet.colorIndex = 1;
					break;
				case BLOCKED:
					nop.Log.error("Server has blocked us. Wait a while or switch IPs.");
					keepRunning = false;
					break;
			}
			planet.update();
		}

		// The deletion pass runs only after a complete scan. Otherwise records not reached before
		// a block would be flagged.
		if (keepRunning) {
			// Check for deleted planet files
			pf.apply(new nop.ndsc.data.RecordModifierAdapter<PlanetFile>() {
				// Records whose name was not found among the poly files are marked with color 1
				// and returned; all others give null.
				public PlanetFile apply(PlanetFile rec) {
					if (!validNames.contains(rec.name)) {
						rec.colorIndex = 1;
						return rec;						
					} else
						return null;
				}
			});
		}
	}

	static java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
			new java.net.InetSocketAddress("203.0.113.26", 80)); 

	/**
	 * Determine size of a planet file on the internet.
	 */
	public OnlineSize getOnlineSize() {
		OnlineSize result = null;
		// Only time-outs are retried: retry counts down 2, 1, 0, so a third time-out falls through
		// to the final branch and is reported as BLOCKED.
		int retry = 3;
		while (result == null) {
			try {
				java.net.URL conUrl = new java.net.URL(url);
				java.net.URLConnection conn = conUrl.openConnection();
				// This is -1 when the length is unknown, which the check below treats like any
				// length under 1000 bytes and reports as BLOCKED.
				long size = conn.getContentLengthLong();
				conn.getInputStream().close();
				if (size < 1000L) {
					System.out.println("Proxy unsuitable for length detection.");
					result = new OnlineSize(0, OnlineSize.Status.BLOCKED);
				} else {
					result = new OnlineSize(size, OnlineSize.Status.OK);
				}
			} catch (java.io.IOException ex) {
				// String.valueOf turns a null message into "null", so the contains checks below
				// never throw.
				String message = String.valueOf(ex.getMessage());
				if (message.contains("429")) {
					result = new OnlineSize(0, OnlineSize.Status.BLOCKED);
				} else if (ex instanceof java.io.FileNotFoundException || message.contains("not found")) {
					result = new OnlineSize(0, OnlineSize.Status.NOT_FOUND);
				} else if (message.contains("timed out") && --retry > 0) {
					System.out.println("retry");
				} else {
					nop.Log.log("getting file size from server", ex);
					result = new OnlineSize(0, OnlineSize.Status.BLOCKED);
				}
			}
		}
		return result;
	}

	/**
	 * Read boundary box from poly file.
	 */
	public boolean readBounds() {
		try {
			// The out-of-range starting values let the first coordinate replace all four; a file
			// with no coordinates leaves them at 500 and -500.
			latMin = 500;
			latMax = -500;
			lonMin = 500;
			lonMax = -500;
			java.io.BufferedReader in = new java.io.BufferedReader(
					new java.io.FileReader(new java.io.File(Dir
					.getInputFile("geofabrik"), getPolyFile())));
			// The first line of a poly file is its name. Each following section has a header,
			// coordinate lines and its own END, and a final END closes the file.
			in.readLine();
			String line = in.readLine();
			while (line != null && line.compareTo("END") != 0) {
				if (line.startsWith("!")) {
					nop.Log.error("Outline cannot contain holes");
					break;
				}
				line = in.readLine();
				while (line != null && line.compareTo("END") != 0) {
					// Coordinate lines begin with whitespace, so the split yields an empty first
					// element and longitude and latitude sit at 1 and 2.
					String[] parts = line.split("\\s+");
					double lon = Double.parseDouble(parts[1]);
					double lat = Double.parseDouble(parts[2]);
					latMin = Math.min(latMin, lat);
					latMax = Math.max(latMax, lat);
					lonMin = Math.min(lonMin, lon);
					lonMax = Math.max(lonMax, lon);
					line = in.readLine();
				}
				line = in.readLine();
			}
			in.close();
			return true;
		} catch (Exception ex) {
			nop.Log.log("reading polygon file", ex);
			return false;
		}
	}

	public double getLonMin() {
		return lonMin;
	}

	public double getLonMax() {
		return lonMax;
	}

	public double getLatMin() {
		return latMin;
	}

	public double getLatMax() {
		return latMax;
	}

	public String getPolyFile() {
		return url.replace(GEOFABRIK_ROOT, "").replace("-latest.osm.pbf", ".poly");
	}

	public java.io.File getSourceFile() {
		return Dir.getIntermediateFile(name + ".pbf");
	}

	/**
	 * Asks the server again only when the last update is more than 30 days old, and stores the new
	 * size only if it has not shrunk.
	 */
	public void updateOnlineSize() {
		long currentTime = new java.util.Date().getTime();
		long refreshTime = currentTime - REFRESH_INTERVAL;
		if (refreshTime > lastUpdate) {
			OnlineSize onlineSize = getOnlineSize();
			if (onlineSize.getStatus() == OnlineSize.Status.OK) {
				long newSize = onlineSize.getSize() / 1024; 
				if (newSize >= size) {
					lock();
					size = newSize;
					lastUpdate = currentTime;
					update();
				}
			}
		}
	}
}
