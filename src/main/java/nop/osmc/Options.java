package nop.osmc;

import java.io.File;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import nop.Exec;
import nop.gui.ConfigDialog;
import nop.gui.Lang;
import nop.ndsc.NDSC;
import nop.osm.DataDownloader;
import nop.osmc.generator.garmin.SeaDownloadJob;
import nop.osmc.generator.simple.IgorRenderer;
import nop.tool.WikiImage;

/**
 * Program settings: the switches the table definitions depend on, the automatic configuration
 * on start and the settings dialog "Einstellungen".
 * The switches are read once when the class is loaded (before the tables are defined), so a
 * change in the dialog takes effect after a restart.
 */
public final class Options {
	/** Setting: Garmin routing on (mkgmap --route, road class/speed). */
	public static final String ROUTING = "routing";
	/** Setting: Navit routing support (Navit objects of map objects). */
	public static final String NAVIT_ROUTING = "navitRouting";
	/** Setting: Kosmos/Maperitive renderer (IgorRenderer id, 0 = off). */
	public static final String IGOR_RENDERER = "igorRenderer";

	/** Keys whose empty value means "not set"; an empty value is removed on save. */
	private static final String[] OPTIONAL_KEYS = {
		Dir.DATA, Dir.INPUT, Dir.INTERMEDIATE, Dir.GARMIN, Dir.WEB, Dir.MAPNIK, Dir.DEM, "iconDir",
		"mkgmapPath", "osmosisPath", "sendmapPath", "typPath", "josmManual",
		"proxyUrl", "observeWays", "observeNodes", "overviewUrl", "relationAnalyzer", WikiImage.CONFIG_KEY,
		DataDownloader.API_URL_KEY, "seaUrl", "viewFinderUrl"
	};

	/** Garmin routing support, as at program start. */
	public static boolean routeGarmin;
	/** Navit routing support, as at program start. */
	public static boolean routeNavit;
	private static boolean igor;

	static {
		readSwitches();
	}

	private Options() {
	}

	private static void readSwitches() {
		if (NDSC.config != null) {
			routeGarmin = NDSC.config.isTrue(ROUTING, false);
			routeNavit = NDSC.config.isTrue(NAVIT_ROUTING, false);
			igor = NDSC.config.getInt(IGOR_RENDERER, IgorRenderer.OFF) != IgorRenderer.OFF;
		}
	}

	/** Is Kosmos/Maperitive (Igor) support on? */
	public static boolean doIgor() {
		return igor;
	}

	/** Is any routing support on? */
	public static boolean doRouting() {
		return routeGarmin || routeNavit;
	}

	/**
	 * Fill the settings the program needs with defaults where they are unset (folders, icon folder,
	 * mkgmap and osmosis), save them and create the folders.
	 */
	public static void autoConfig() {
		String workDir = NDSC.getWorkDir();
		for (String[] folder : Dir.FOLDERS) {
			if (folder[0].equals(Dir.MAPNIK) && !MapComposer.MAPNIK) {
				continue;
			}
			setDefault(folder[0], Dir.getDefault(folder[0]));
		}
		setDefault("iconDir", workDir);

		File[] roots = getProgramRoots();
		String bin = Exec.isWindows() ? "osmosis.bat" : "osmosis";
		File mkgmap = findProgram(roots, "mkgmap", "mkgmap.jar");
		setProgram("mkgmapPath", mkgmap != null ? mkgmap : findFile(roots, "stubs" + File.separator + "mkgmap.jar"),
				new File(workDir, "mkgmap" + File.separator + "mkgmap.jar"));
		File osmosis = findProgram(roots, "osmosis", "bin" + File.separator + bin);
		setProgram("osmosisPath", osmosis != null ? osmosis : findCoreJar(roots, "osmosis", "osmosis-core"),
				new File(workDir, "osmosis" + File.separator + "bin" + File.separator + bin));
		if (!Exec.isWindows()) {
			setProgram("sendmapPath", findFile(roots, "stubs" + File.separator + "bin" + File.separator + "sendmap"), null);
		}

		NDSC.config.save();
		Dir.checkDirs();
	}

	private static void setDefault(String key, String value) {
		String old = NDSC.config.get(key);
		if (old == null || old.trim().length() == 0) {
			NDSC.config.set(key, value);
		}
	}

	/**
	 * Set a program path if it is unset or does not exist: to the program found,
	 * else (if unset and an expected place is given) to the place it is expected.
	 */
	private static void setProgram(String key, File found, File expected) {
		String old = NDSC.config.get(key);
		boolean unset = old == null || old.trim().length() == 0;
		if (!unset && new File(old.trim()).isFile()) {
			return;
		}
		if (found != null) {
			NDSC.config.set(key, found.getPath());
		} else if (unset && expected != null) {
			NDSC.config.set(key, expected.getPath());
		}
	}

	/**
	 * The folders searched for bundled programs: the work directory and the folder of the program jar
	 * (where the build puts osmosis into "osmosis" and the stand-ins into "stubs").
	 */
	private static File[] getProgramRoots() {
		File work = new File(NDSC.getWorkDir());
		try {
			File jar = new File(Options.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File jarDir = jar.isFile() ? jar.getParentFile() : jar;
			if (jarDir != null && !jarDir.getAbsoluteFile().equals(work.getAbsoluteFile())) {
				return new File[] { work, jarDir };
			}
		} catch (Exception ex) {
			// no code source: search the work directory only
		}
		return new File[] { work };
	}

	/**
	 * Find a program in a folder "<prefix>*" (e.g. mkgmap-r4905) below one of the roots;
	 * the highest version (longest, then last name) wins.
	 */
	private static File findProgram(File[] roots, final String prefix, String path) {
		for (File root : roots) {
			File[] dirs = root.listFiles(f -> f.isDirectory() && f.getName().startsWith(prefix));
			if (dirs == null) {
				continue;
			}
			Arrays.sort(dirs, (a, b) -> a.getName().length() != b.getName().length()
					? a.getName().length() - b.getName().length() : a.getName().compareTo(b.getName()));
			for (int i = dirs.length - 1; i >= 0; i--) {
				File program = new File(dirs[i], path);
				if (program.isFile()) {
					return program;
				}
			}
		}
		return null;
	}

	/** Find the file at the path below one of the roots (the first root wins). */
	private static File findFile(File[] roots, String path) {
		for (File root : roots) {
			File file = new File(root, path);
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Find a jar "<name>*.jar" (e.g. osmosis-core-0.48.3.jar, with its libraries beside it) in a folder
	 * "<prefix>*" below one of the roots.
	 */
	private static File findCoreJar(File[] roots, String prefix, final String name) {
		for (File root : roots) {
			File[] dirs = root.listFiles(f -> f.isDirectory() && f.getName().startsWith(prefix));
			if (dirs == null) {
				continue;
			}
			Arrays.sort(dirs);
			for (File dir : dirs) {
				File[] jars = dir.listFiles(f -> f.isFile() && f.getName().startsWith(name) && f.getName().endsWith(".jar"));
				if (jars != null && jars.length > 0) {
					Arrays.sort(jars);
					return jars[jars.length - 1];
				}
			}
		}
		return null;
	}

	/** Show the program version. */
	public static void showAbout() {
		File iconFile = new File(NDSC.getWorkDir(), "osmc.png");
		String text = Lang.translate(null, "Options.about",
				"${1}\n\nVersion ${2}, Bibliothek Build ${3}\n\nAnleitung: ${4}",
				MapComposer.TITLE, MapComposer.VERSION, Integer.toString(NDSC.getBuild()),
				"http://composer.example/index.php/MC/Anleitung");
		String title = Lang.translate(null, "Options.aboutTitle", "Über Map Composer");
		if (iconFile.isFile()) {
			JOptionPane.showMessageDialog(NDSC.getMain(), text, title, JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(iconFile.getPath()));
		} else {
			JOptionPane.showMessageDialog(NDSC.getMain(), text, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Build the settings dialog "Einstellungen" for the keys the program reads.
	 */
	public static ConfigDialog getOptionDialog(MapComposer owner) {
		final ConfigDialog dlg = new ConfigDialog(owner, Lang.translate(null, "Options.title", "Einstellungen"), NDSC.config);
		String workDir = NDSC.getWorkDir();

		dlg.addTab("Verzeichnisse");
		dlg.addDir(Dir.DATA, "Daten", Dir.getDefault(Dir.DATA));
		dlg.addDir(Dir.INPUT, "Eingabe", Dir.getDefault(Dir.INPUT));
		dlg.addDir(Dir.INTERMEDIATE, "Zwischendaten", Dir.getDefault(Dir.INTERMEDIATE));
		dlg.addDir(Dir.GARMIN, "Garmin-Ausgabe", Dir.getDefault(Dir.GARMIN));
		dlg.addDir(Dir.WEB, "Web-Ausgabe", Dir.getDefault(Dir.WEB));
		if (MapComposer.MAPNIK) {
			dlg.addDir(Dir.MAPNIK, "Mapnik", Dir.getDefault(Dir.MAPNIK));
		}
		dlg.addDir(Dir.DEM, "Höhendaten", Dir.getDefault(Dir.DEM));
		dlg.addDir("iconDir", "Icons", workDir);

		dlg.addTab("Programme");
		dlg.addFile("mkgmapPath", "mkgmap (mkgmap.jar)", "");
		dlg.addFile("osmosisPath", "Osmosis", "");
		dlg.addFile("sendmapPath", "Sendmap", "");
		dlg.addFile("typPath", "Externe TYP-Datei", "");
		dlg.addInt("javaMaxMem", "Java-Speicher (MB)", 512);
		dlg.addFile("josmManual", "JOSM Zusatzstil", "");

		dlg.addTab("Garmin");
		dlg.addCheck(ROUTING, "Routing (Neustart nötig)", false);
		dlg.addChoice("demSource", "Höhendaten-Quelle",
				new String[] { "Viewfinder Panoramas", "SRTM", "CIAT" }, 0);
		dlg.addCheck("clearCache", "Zwischendaten neu erzeugen", false);
		dlg.addCheck("cleanup", "Zwischendaten danach löschen", false);
		dlg.addCheck("cleanupContours", "Höhenlinien danach löschen", false);
		dlg.addCheck("silentSort", "Sortieren ohne Meldungen", false);

		dlg.addTab("Routen");
		dlg.addText("routeFilter", "Routentypen (Regex)", "foot");
		dlg.addInt("minRouteLength", "Mindestlänge Symbol (m)", 400);
		dlg.addInt("minTextLength", "Mindestlänge Text (m)", 300);
		dlg.addCheck("autoActivate", "Neue Routen aktivieren", false);
		dlg.addCheck("autoUpdate", "Routen automatisch aktualisieren", false);
		dlg.addText("relationAnalyzer", "Relation Analyzer", "http://ra.osmsurround.org/analyze.jsp?relationId=");
		dlg.addText(WikiImage.CONFIG_KEY, "OSM Wiki", WikiImage.DEFAULT_WIKI_URL);
		dlg.addCheck("zipXML", "Verzeichnisdaten komprimieren", false);
		dlg.addText("observeWays", "Beobachtete Wege (IDs)", "");
		dlg.addText("observeNodes", "Beobachtete Punkte (IDs)", "");

		dlg.addTab("Sonstiges");
		dlg.addText("proxyUrl", "Proxy", "");
		dlg.addText("proxyPort", "Proxy-Port", "8080");
		dlg.addText("overviewUrl", "Kachelserver Übersicht", "https://c.tile.openstreetmap.de/");
		dlg.addText(DataDownloader.API_URL_KEY, "OSM API", DataDownloader.DEFAULT_API_URL);
		dlg.addText("seaUrl", "Meeresflächen (sea.zip)", SeaDownloadJob.SEA_URL);
		dlg.addText("viewFinderUrl", "Viewfinder Höhendaten", "http://www.viewfinderpanoramas.org/dem3/");
		dlg.addChoice("autoComposerUpdate", "Automatisches Update", new String[] { "Aus", "An" }, 1);
		dlg.addCheck("legacyMode", "Alte Bedienung (Neustart nötig)", false);
		dlg.addChoice(IGOR_RENDERER, "Kosmos/Maperitive (Neustart nötig)", getChoices(new IgorRenderer()), IgorRenderer.OFF);
		dlg.addCheck(NAVIT_ROUTING, "Navit-Routing (Neustart nötig)", false);

		dlg.setAfterSave(() -> afterSave(dlg));
		return dlg;
	}

	private static String[] getChoices(IgorRenderer def) {
		return def.choices.values().toArray(new String[def.size()]);
	}

	/** Remove emptied optional keys, create new folders and tell about switches needing a restart. */
	private static void afterSave(ConfigDialog dlg) {
		for (String key : OPTIONAL_KEYS) {
			String value = NDSC.config.get(key);
			if (value != null && value.trim().length() == 0) {
				NDSC.config.set(key, (String) null);
			}
		}
		NDSC.config.save();
		Dir.checkDirs();

		boolean garmin = NDSC.config.isTrue(ROUTING, false);
		boolean navit = NDSC.config.isTrue(NAVIT_ROUTING, false);
		boolean igorNow = NDSC.config.getInt(IGOR_RENDERER, IgorRenderer.OFF) != IgorRenderer.OFF;
		if (garmin != routeGarmin || navit != routeNavit || igorNow != igor) {
			JOptionPane.showMessageDialog(dlg, Lang.translate(null, "Options.restart",
					"Die Änderungen an Routing und Renderern werden erst nach einem Neustart wirksam."));
		}
	}
}
