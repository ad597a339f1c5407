/*
 * Lets the user pick where a region's OSM data comes from: a download from the API server, an
 * extract of a planet file, or a complete local file. The constructor builds the panel, fills the
 * planet list and preselects the region's current source. findPlanets supplies that list: planet
 * table rows whose rectangle holds the region and whose outline, if loaded, includes it, smallest
 * first. The refresh button unpacks the outlines and refreshes the planet table on a background
 * thread, then refills the list on the event thread. actionOK writes inputType, planet and
 * dataSource into the editor, which does the saving.
 */
package nop.osmc.edit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import com.seisw.util.geom.Poly;

import nop.Log;
import nop.gui.AbstractDialog;
import nop.gui.FileSelectButton;
import nop.ndsc.View;
import nop.osm.MapArea;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.overview.Outline;

/**
 * Datenquellen-Assistent einer Region: wählt, woher die OSM Daten der Region kommen
 * (Download vom API Server, Ausschnitt aus einem Planetfile, lokale Datei).
 * <p>
 * Das Ergebnis wird über den Editor in den Datensatz und die Maske übertragen
 * (inputType, planet, dataSource); gespeichert wird mit dem Editor.
 */
public class DataWizard extends AbstractDialog {

	/** Name des Archivs mit den Umrissen der Planetfiles im Arbeitsverzeichnis */
	public static final String POLY_ARCHIVE = "geofabrik_polys.zip";
	/** Verzeichnis (unter input) mit den ausgepackten Umrissen */
	public static final String POLY_DIR = "geofabrik";

	private final RegionEdit editor;
	private final Region region;

	private JRadioButton apiChoice;
	private JRadioButton planetChoice;
	private JRadioButton fileChoice;
	private JList<PlanetEntry> planets;
	private DefaultListModel<PlanetEntry> planetModel;
	private JButton refreshButton;
	private JTextField localFile;

	/** Listeneintrag: Planetfile mit Größe */
	static class PlanetEntry {
		final PlanetFile planet;

		PlanetEntry(PlanetFile planet) {
			this.planet = planet;
		}

		public String toString() {
			// Adding 512 before dividing by 1024 rounds to the nearest step instead of down: a
			// size of 1536 shows 2, and 1535 shows 1.
			return planet.name + "  (" + (planet.size + 512) / 1024 + " MB)";
		}
	}

	/**
	 * Erstellt den modalen Assistenten.
	 * @param editor Editor der Region (Eigentümer, nimmt das Ergebnis auf)
	 * @param region bearbeiteter Datensatz (Koordinaten bereits übernommen)
	 */
	public DataWizard(RegionEdit editor, Region region) {
		super(editor, null, true);
		this.editor = editor;
		this.region = region;
		setTitle(translate("title", "Datenquellen-Assistent"));
		// The order matters. buildPanel creates the list and the radio buttons that the next two
		// calls use. Filling the list selects an entry, and its listener then ticks the planet
		// button. select comes last, so the region's stored input type decides which button ends
		// up ticked.
		buildPanel();
		fillPlanets();
		select();
		center();
	}

	private void buildPanel() {
		JPanel pane = new JPanel(new GridBagLayout());
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().add(pane, BorderLayout.CENTER);

		// The area is computed once and used both for the label and for choosing the API hint
		// below.
		double area = region.getArea();
		pane.add(new JLabel(translate("region", "Region ${1}: Länge ${2} bis ${3}, Breite ${4} bis ${5} (${6} Grad²)",
			region.name, Double.toString(region.lonMin), Double.toString(region.lonMax),
			Double.toString(region.latMin), Double.toString(region.latMax),
			String.format("%.2f", area))), pos(0, 0, false));

		ButtonGroup group = new ButtonGroup();
		apiChoice = new JRadioButton(translate("api", "Download vom API server"));
		group.add(apiChoice);
		pane.add(apiChoice, pos(0, 1, false));
		String apiHint;
		// There are three cases. Above API_LIMIT the API button is disabled. Above 1 square degree
		// only a warning is shown. Otherwise the API is shown as suitable, so an area of 0.5 gets
		// the "suitable" hint.
		if (area > RegionEdit.API_LIMIT) {
			apiHint = translate("apiTooLarge", "Region zu groß für den Download (maximal ${1} Grad²).",
				Double.toString(RegionEdit.API_LIMIT));
			apiChoice.setEnabled(false);
		}
		else if (area > 1) {
			apiHint = translate("apiLarge", "Hinweis: nur kleine Regionen direkt herunterladen, besser ein Planetfile benutzen.");
		}
		else {
			apiHint = translate("apiOk", "Für kleine Regionen geeignet.");
		}
		pane.add(indent(new JLabel(apiHint)), pos(0, 2, false));

		planetChoice = new JRadioButton(translate("planet", "Ausschnitt aus Planet Datei"));
		group.add(planetChoice);
		pane.add(planetChoice, pos(0, 3, false));
		pane.add(indent(new JLabel(translate("planetHint", "Planetfiles, die die Region ganz enthalten (kleinste zuerst):"))),
			pos(0, 4, false));
		planetModel = new DefaultListModel<PlanetEntry>();
		planets = new JList<PlanetEntry>(planetModel);
		planets.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		planets.setVisibleRowCount(8);
		// Clicking a planet entry also ticks the planet button, so the user does not have to tick
		// it separately.
		planets.addListSelectionListener(e -> {
			if (planets.getSelectedIndex() >= 0) {
				planetChoice.setSelected(true);
			}
		});
		pane.add(indent(new JScrollPane(planets)), pos(0, 5, true));
		refreshButton = new JButton(translate("refresh", "Planetliste aktualisieren"));
		refreshButton.addActionListener(e -> refreshPlanets());
		JPanel refreshLine = new JPanel(new BorderLayout());
		refreshLine.add(refreshButton, BorderLayout.WEST);
		pane.add(indent(refreshLine), pos(0, 6, false));

		fileChoice = new JRadioButton(translate("file", "Lokale OSM Datei komplett"));
		group.add(fileChoice);
		pane.add(fileChoice, pos(0, 7, false));
		localFile = new JTextField(30);
		// A null data source shows as an empty field. actionOK then treats an empty field as "no
		// file chosen".
		localFile.setText(region.dataSource == null ? "" : region.dataSource);
		JPanel fileLine = new JPanel(new BorderLayout(5, 0));
		fileLine.add(localFile, BorderLayout.CENTER);
		fileLine.add(new FileSelectButton(localFile), BorderLayout.EAST);
		pane.add(indent(fileLine), pos(0, 8, false));
	}

	/**
	 * The 25 pixel left border places hints, the list and the file line under their radio button.
	 */
	private static JPanel indent(java.awt.Component c) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createEmptyBorder(0, 25, 5, 0));
		p.add(c, BorderLayout.CENTER);
		return p;
	}

	private static GridBagConstraints pos(int x, int y, boolean grow) {
		// Everything sits in one column with horizontal weight 1. Only rows with grow (the planet
		// list) get vertical weight and so take the extra height when the dialog is resized.
		return new GridBagConstraints(x, y, 1, 1, 1, grow ? 1 : 0, GridBagConstraints.NORTHWEST,
			grow ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
	}

	/** Wählt die aktuelle Datenquelle der Region vor. */
	private void select() {
		// A region stored as DOWNLOAD falls back to the planet choice when the API button was
		// disabled because the region is too large. The default branch also covers SPLIT.
		switch ((int) region.inputType.getID()) {
			case Region.InputType.DOWNLOAD:
				if (apiChoice.isEnabled()) {
					apiChoice.setSelected(true);
					break;
				}
				planetChoice.setSelected(true);
				break;
			case Region.InputType.FILE_FULL:
				fileChoice.setSelected(true);
				break;
			default:
				planetChoice.setSelected(true);
		}
	}

	/** Füllt die Liste der Planetfiles, die die Region enthalten, nach Größe sortiert. */
	private void fillPlanets() {
		planetModel.clear();
		for (PlanetFile planet : findPlanets(region)) {
			planetModel.addElement(new PlanetEntry(planet));
		}
		// The first entry, the smallest file, is the default choice. An entry whose id equals the
		// region's stored planet replaces it. An empty list gives -1, which means no entry is
		// selected.
		int selection = planetModel.isEmpty() ? -1 : 0;
		for (int i = 0; i < planetModel.size(); i++) {
			if (region.planet.getID() == planetModel.get(i).planet.id) {
				selection = i;
			}
		}
		planets.setSelectedIndex(selection);
	}

	/**
	 * Sucht die Planetfiles, die die Region vollständig enthalten.
	 * @return nach Größe aufsteigend sortierte Liste
	 */
	static ArrayList<PlanetFile> findPlanets(Region reg) {
		// This anonymous MapArea exposes the region's bounds so the outline test can work on the
		// region.
		MapArea area = new MapArea() {
			public double getLonMin() { return reg.lonMin; }
			public double getLonMax() { return reg.lonMax; }
			public double getLatMin() { return reg.latMin; }
			public double getLatMax() { return reg.latMax; }
		};
		ArrayList<PlanetFile> result = new ArrayList<PlanetFile>();
		View<PlanetFile> view = MapComposer.tblPlanet.getAccessView();
		PlanetFile planet = view.goTop();
		while (!view.eof()) {
			// A planet file is kept only if its rectangle contains the region on all four sides.
			// The strict lonMin < lonMax test drops rows whose rectangle is empty or reversed.
			// Only then is the more costly outline check run.
			if (planet.lonMin <= reg.lonMin && planet.lonMax >= reg.lonMax
					&& planet.latMin <= reg.latMin && planet.latMax >= reg.latMax
					&& planet.lonMin < planet.lonMax && coversOutline(planet, area)) {
				result.add(planet);
			}
			planet = view.skip();
		}
		// Sorting by size ascending puts the smallest sufficient extract first, and fillPlanets
		// preselects it.
		result.sort((a, b) -> Long.compare(a.size, b.size));
		return result;
	}

	/** Genaue Prüfung am Umriss, wenn die Umrissdatei vorliegt. */
	private static boolean coversOutline(PlanetFile planet, MapArea area) {
		// Without a URL, a poly file or a loadable outline, the rectangle test alone decides, so
		// the file is accepted.
		if (planet.url == null || planet.url.length() == 0) {
			return true;
		}
		File polyFile = new File(Dir.getInputFile(POLY_DIR), planet.getPolyFile());
		if (!polyFile.exists()) {
			return true; // nur Rechteck bekannt
		}
		Poly outline = Outline.load(polyFile);
		return outline == null || Outline.includes(outline, area);
	}

	/**
	 * Packt die Umrisse aus und aktualisiert die Planetfile-Tabelle (Größen online),
	 * im Hintergrund, da das lange dauert.
	 */
	private void refreshPlanets() {
		// The archive name is relative, so it is resolved against the process's current directory
		// and not against a configured folder.
		final File archive = new File(POLY_ARCHIVE);
		if (!archive.exists()) {
			JOptionPane.showMessageDialog(this, translate("noArchive",
				"Die Datei ${1} mit den Umrissen fehlt im Arbeitsverzeichnis.", archive.getAbsolutePath()));
			return;
		}
		if (JOptionPane.showConfirmDialog(this, translate("confirmRefresh",
				"Die Größen aller Planetfiles werden online abgefragt. Das kann lange dauern.\nFortfahren?"),
				getTitle(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		// The button stays disabled while the thread runs, which prevents a second refresh at the
		// same time. invokeLater sits outside the try, so the button is enabled again and the list
		// refilled even when extraction or refresh throws.
		refreshButton.setEnabled(false);
		new Thread(() -> {
			try {
				extractPolys(archive, Dir.getInputFile(POLY_DIR));
				PlanetFile.refresh();
			}
			catch (Exception ex) {
				Log.log("refreshing planet files", ex);
			}
			SwingUtilities.invokeLater(() -> {
				refreshButton.setEnabled(true);
				fillPlanets();
			});
		}, "PlanetRefresh").start();
	}

	/** Packt die .poly Dateien des Archivs in das Zielverzeichnis aus. */
	static void extractPolys(File archive, File targetDir) throws IOException {
		// The trailing separator makes the prefix test reject sibling folders such as
		// "geofabrik2". Entries whose names lead out of the target folder are skipped, as are
		// folders and files that do not end in .poly.
		String root = targetDir.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(archive)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(targetDir, entry.getName());
				if (entry.isDirectory() || !entry.getName().endsWith(".poly")
						|| !target.getCanonicalPath().startsWith(root)) {
					continue;
				}
				// Entries in sub folders of the archive need their parent folders created before
				// writing.
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry);
					FileOutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				}
			}
		}
	}

	/** Überträgt die gewählte Datenquelle in den Editor. */
	@Override
	public void actionOK() {
		// A branch with missing input shows a message and returns, which leaves the dialog open.
		// dispose runs only after apply. If no button is ticked, the dialog stays open with
		// nothing changed.
		if (apiChoice.isSelected()) {
			apply(Region.InputType.DOWNLOAD, 0, "");
		}
		else if (planetChoice.isSelected()) {
			PlanetEntry entry = planets.getSelectedValue();
			if (entry == null) {
				JOptionPane.showMessageDialog(this, translate("noPlanet", "Bitte ein Planetfile auswählen."));
				return;
			}
			apply(Region.InputType.SPLIT, entry.planet.id, "");
		}
		else if (fileChoice.isSelected()) {
			String path = localFile.getText().trim();
			if (path.length() == 0) {
				JOptionPane.showMessageDialog(this, translate("noFile", "Bitte eine OSM Datei auswählen."));
				return;
			}
			// A missing file is only a warning; the path is still applied, since the file may be
			// created later.
			if (!new File(path).exists()) {
				JOptionPane.showMessageDialog(this, translate("fileMissing", "Hinweis: Die Datei ${1} existiert (noch) nicht.", path));
			}
			apply(Region.InputType.FILE_FULL, 0, path);
		}
		else {
			return;
		}
		dispose();
	}

	/**
	 * Sources that do not use a planet or a path still write 0 and "", which clears values left
	 * over from an earlier choice.
	 */
	private void apply(int inputType, long planetId, String dataSource) {
		editor.setValue("inputType", Long.valueOf(inputType));
		editor.setValue("planet", Long.valueOf(planetId));
		editor.setValue("dataSource", dataSource);
		editor.refreshDialog();
	}

	/** Schließt ohne Änderung. */
	@Override
	public void actionCancel() {
		dispose();
	}
}
