package nop.osmc.edit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import nop.Log;
import nop.NopUtil;
import nop.gui.Lang;
import nop.ndsc.NDSC;
import nop.ndsc.View;
import nop.ndsc.table.FieldIcon;
import nop.osmc.MapComposer;

/**
 * Werkzeug "Icons anlegen": übernimmt gewählte Bilddateien in den Iconspeicher
 * und legt für jedes Icon ein Kartenobjekt (Design "Icon") an.
 * <p>
 * Die Kartenobjekte werden nicht angezeigt (usable=false), bis ihnen eine Garmin ID
 * zugeordnet wurde.
 */
public class IconImporter {

	/** Config Schlüssel für das zuletzt benutzte Verzeichnis */
	public static final String LAST_DIR = "iconImportDir";

	private final ArrayList<String> rejected = new ArrayList<String>();
	private int created;

	/** Fragt Dateien und Objekttyp ab und legt die Kartenobjekte an. */
	public IconImporter() {
		File[] files = chooseFiles();
		if (files == null || files.length == 0) {
			return;
		}
		int topo = chooseTopo();
		if (topo < 0) {
			return;
		}
		importIcons(files, topo);
		report();
	}

	private static String translate(String key, String def, String... args) {
		return Lang.translate(null, "IconImporter." + key, def, args);
	}

	private File[] chooseFiles() {
		JFileChooser chooser = new JFileChooser(NDSC.config.get(LAST_DIR, FieldIcon.getIconStore()));
		chooser.setDialogTitle(translate("title", "Icons anlegen"));
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileNameExtensionFilter(translate("filter", "Bilder"),
			"png", "gif", "jpg", "jpeg", "bmp"));
		if (chooser.showOpenDialog(NDSC.getMain()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File[] files = chooser.getSelectedFiles();
		if (files.length > 0 && files[0].getParentFile() != null) {
			NDSC.config.set(LAST_DIR, files[0].getParentFile().getPath());
		}
		return files;
	}

	/** @return TopoClass ID oder -1 bei Abbruch */
	private int chooseTopo() {
		String[] options = {
			translate("point", "Punkt (POI, max. 32x32)"),
			translate("polygon", "Fläche (Muster 32x32)"),
			translate("line", "Linie (32 Pixel breit)")
		};
		Object choice = JOptionPane.showInputDialog(NDSC.getMain(),
			translate("askTopo", "Objekttyp für die neuen Kartenobjekte:"),
			translate("title", "Icons anlegen"), JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(choice)) {
				return i; // Reihenfolge wie TopoClass POINT, POLYGON, LINE
			}
		}
		return -1;
	}

	/**
	 * Übernimmt die Dateien in den Iconspeicher und legt die Kartenobjekte an.
	 * @param files Bilddateien
	 * @param topo TopoClass ID der neuen Objekte
	 */
	void importIcons(File[] files, int topo) {
		File store = new File(FieldIcon.getIconStore());
		store.mkdirs();
		View<MapItem> items = MapComposer.tblMapItem.getAccessView();
		for (File file : files) {
			ImageIcon image = new ImageIcon(file.getPath());
			int w = image.getIconWidth();
			int h = image.getIconHeight();
			image.getImage().flush();
			if (w <= 0 || h <= 0 || !sizeFits(topo, w, h)) {
				rejected.add(file.getName() + " (" + w + "x" + h + ")");
				continue;
			}
			String icon = storeIcon(store, file);
			if (icon == null) {
				rejected.add(file.getName());
				continue;
			}
			if (exists(items, icon, topo)) {
				continue;
			}
			MapItem item = items.create();
			item.topo.set(topo);
			item.customize.set(Customization.ICON);
			item.icon = icon;
			item.tooltip = baseName(file.getName());
			item.usable = false;
			item.update();
			created++;
		}
	}

	/** Größenregeln wie MapItemEdit.validateEdit */
	static boolean sizeFits(int topo, int w, int h) {
		switch (topo) {
			case TopoClass.LINE:
				return w == 32;
			case TopoClass.POLYGON:
				return w == 32 && h == 32;
			default:
				return w <= 32 && h <= 32;
		}
	}

	/**
	 * Kopiert die Datei in den Iconspeicher, falls sie nicht schon dort liegt.
	 * Eine andere Datei gleichen Namens wird nicht überschrieben.
	 * @return Name relativ zum Iconspeicher oder null
	 */
	static String storeIcon(File store, File file) {
		try {
			String storePath = store.getCanonicalPath() + File.separator;
			String path = file.getCanonicalPath();
			if (path.startsWith(storePath)) {
				return path.substring(storePath.length()).replace(File.separatorChar, '/');
			}
			String name = file.getName();
			File target = new File(store, name);
			for (int i = 1; target.exists(); i++) {
				if (Files.mismatch(target.toPath(), file.toPath()) == -1L) {
					return target.getName();
				}
				target = new File(store, baseName(name) + "_" + i + name.substring(baseName(name).length()));
			}
			NopUtil.copyFile(file, target);
			return target.exists() ? target.getName() : null;
		}
		catch (IOException ex) {
			Log.log("importing icon " + file.getPath(), ex);
			return null;
		}
	}

	private static boolean exists(View<MapItem> items, String icon, int topo) {
		MapItem item = items.goTop();
		while (!items.eof()) {
			if (icon.equals(item.icon) && item.topo.getID() == topo) {
				return true;
			}
			item = items.skip();
		}
		return false;
	}

	private static String baseName(String name) {
		int pos = name.lastIndexOf('.');
		return pos > 0 ? name.substring(0, pos) : name;
	}

	private void report() {
		String text = translate("created", "${1} Kartenobjekte angelegt.", Integer.toString(created));
		int type = JOptionPane.INFORMATION_MESSAGE;
		if (!rejected.isEmpty()) {
			text += "\n" + translate("rejected", "Nicht übernommen (Größe oder Datei ungültig):") + "\n"
				+ String.join("\n", rejected);
			type = JOptionPane.WARNING_MESSAGE;
		}
		JOptionPane.showMessageDialog(NDSC.getMain(), text, translate("title", "Icons anlegen"), type);
	}
}
