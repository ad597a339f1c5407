package nop.osmc;

import java.io.File;

import nop.Log;
import nop.ndsc.NDSC;

/**
 * The folders Map Composer works with. Each folder is taken from a setting in
 * {@link NDSC#config} (read at every call, so changes in the settings dialog apply at once);
 * an unset or empty setting means the default folder below the work directory.
 * A relative setting is resolved against the work directory.
 */
public final class Dir {
	/** Setting of the folder for generated data (segments, styles, logs). */
	public static final String DATA = "dataDir";
	/** Setting of the folder for input data (downloads, polygons, templates). */
	public static final String INPUT = "inputDir";
	/** Setting of the folder for intermediate data (planet files, segment data). */
	public static final String INTERMEDIATE = "intermediateDir";
	/** Setting of the folder for the mkgmap output. */
	public static final String GARMIN = "garminDir";
	/** Setting of the folder for files to publish (zips, reports, symbols). */
	public static final String WEB = "webDir";
	/** Setting of the folder for Mapnik files. */
	public static final String MAPNIK = "mapnikDir";
	/** Setting of the folder for elevation data. */
	public static final String DEM = "demDir";

	/** All folder settings with the name of their default folder below the work directory. */
	static final String[][] FOLDERS = {
		{ DATA, "data" },
		{ INPUT, "input" },
		{ INTERMEDIATE, "intermediate" },
		{ GARMIN, "garmin" },
		{ WEB, "web" },
		{ MAPNIK, "mapnik" },
		{ DEM, "dem" },
	};

	private Dir() {
	}

	/**
	 * The default folder of a setting: its name below the work directory.
	 */
	public static String getDefault(String key) {
		for (String[] folder : FOLDERS) {
			if (folder[0].equals(key)) {
				return NDSC.getWorkDir() + folder[1];
			}
		}
		throw new IllegalArgumentException("No folder setting: " + key);
	}

	/**
	 * The folder of a setting; the default folder if the setting is unset or empty.
	 */
	private static File getDir(String key) {
		String path = NDSC.config == null ? null : NDSC.config.get(key);
		if (path == null || path.trim().length() == 0) {
			path = getDefault(key);
		}
		File dir = new File(path.trim());
		if (!dir.isAbsolute()) {
			dir = new File(NDSC.getWorkDir(), dir.getPath());
		}
		return dir;
	}

	/**
	 * A file in a folder; "" gives the folder itself, an absolute name is returned unchanged.
	 */
	private static File getFile(String key, String name) {
		if (name != null && name.length() > 0 && new File(name).isAbsolute()) {
			return new File(name);
		}
		return new File(getDir(key), name == null ? "" : name);
	}

	/** A file in the data folder ("" = the folder). */
	public static File getDataFile(String name) {
		return getFile(DATA, name);
	}

	/** A file in the input folder ("" = the folder). */
	public static File getInputFile(String name) {
		return getFile(INPUT, name);
	}

	/** A file in the intermediate folder ("" = the folder). */
	public static File getIntermediateFile(String name) {
		return getFile(INTERMEDIATE, name);
	}

	/** A file in the Garmin output folder ("" = the folder). */
	public static File getGarminFile(String name) {
		return getFile(GARMIN, name);
	}

	/** A file in the web folder ("" = the folder). */
	public static File getWebFile(String name) {
		return getFile(WEB, name);
	}

	/** A file in the Mapnik folder ("" = the folder). */
	public static File getMapnikFile(String name) {
		return getFile(MAPNIK, name);
	}

	/**
	 * A file in a sub folder of the elevation folder ("" = the sub folder).
	 * The sub folder is created if it is missing.
	 */
	public static File getDemFile(String subdir, String name) {
		File dir = new File(getDir(DEM), subdir);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.error("Cannot create directory " + dir.getPath());
		}
		return new File(dir, name);
	}

	/**
	 * Create every missing folder (the Mapnik folder only in Mapnik mode).
	 * @return false if a folder could not be created
	 */
	public static boolean checkDirs() {
		boolean ok = true;
		for (String[] folder : FOLDERS) {
			if (folder[0].equals(MAPNIK) && !MapComposer.MAPNIK) {
				continue;
			}
			File dir = getDir(folder[0]);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				Log.error("Cannot create directory " + dir.getPath());
				ok = false;
			}
		}
		return ok;
	}
}
