/*
 * Starts the whole program on an empty work directory, completes the first-start data update, and
 * then drives its main window, menus, editors and dialogs as a user would. Any exception not
 * caught on any thread is collected by a default handler. After each step, checkClean fails the
 * test on such an exception, or on an error mark in the part of ndsc.log written since the
 * previous check. Test methods run in name order: dataWizard, iconImport, mainWindow, menus,
 * newMapItemPreviews, obsoleteLayerTypesStayWhenSaved, previewsFillTheirWholeWidth, recordEditors,
 * settings. In that order iconImport still finds no map items, and recordEditors creates its
 * records last.
 */
package nop.osmc;

import static nop.osmc.ComposerFixture.button;
import static nop.osmc.ComposerFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.ndsc.Table;
import nop.ndsc.lister.Lister;
import nop.ndsc.table.FieldIcon;
import nop.osmc.edit.DataWizard;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapItemEdit;
import nop.osmc.edit.RegionEdit;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.mapnik.LayerType;
import nop.osmc.wizard.Wizard;

/**
 * Starts Map Composer on an empty work directory as main does and opens every menu entry,
 * list, editor and dialog through the program's own menus and buttons (needs a display).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // menus (jobs) on the empty data, before recordEditors adds records
public class MapComposerTest {

	/**
	 * Filled from any thread by the default uncaught exception handler and drained by checkClean,
	 * so it is synchronized.
	 */
	private static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
	private static File dir;
	private static MapComposer frame;
	/**
	 * Log text already checked; checkClean inspects only what was appended after it.
	 */
	private static String logSeen = "";

	@BeforeClass
	public static void start() throws Exception {
		dir = ComposerFixture.workDir(); // empty: a first start
		// Installed before the window opens so that exceptions during startup are caught as well.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		frame = ComposerFixture.open();
		NDSC.config.set("overviewUrl", dir.toURI().toString()); // no map tiles from the net
		// first start: updateData shows "Datenformat wird umgestellt" and waits for OK
		Thread update = new Thread(MapComposer::updateData);
		update.start();
		closeMessage();
		update.join(20000);
		assertFalse(update.isAlive());
		// After the update the stored composer version must equal the program's version.
		assertEquals(MapComposer.VERSION, NDSC.config.get("composerVersion", ""));
		checkClean("start");
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	@Test
	public void mainWindow() throws Exception {
		assertTrue(frame.isShowing());
		// The profile lister's panel is embedded in the main window rather than opened as a
		// separate lister.
		assertTrue(find(frame, Component.class, c -> c == MapComposer.tblProfile.getLister().getPanel()) != null);
		// Only looked up here, not clicked.
		button(frame, "Generieren");
		String[] lists = { "Routen", "Regionen", "Ebenen", "Kartenobjekte", "Ersetzungen", "Renderregeln" };
		for (String text : lists) {
			clickAndClose(button(frame, text), w -> w instanceof Lister, text);
		}
		// Wizard and Regionsübersicht: WizardTest, RegionOverviewTest
	}

	@Test
	public void menus() throws Exception {
		// Einstellungen: settings(); Zwischenspeichern, Abbruch and Beenden: FileMenuTest
		clickAndClose(menuItem("Datei", "Protokoll anzeigen"), w -> title(w).startsWith("Protokoll"), "Protokoll");
		for (String menu : new String[] { "Daten", "Werkzeuge" }) {
			for (JMenuItem item : items(menu)) {
				String text = item.getText();
				// Both entries are left out of this loop; iconImport drives "Icons anlegen" on its
				// own.
				if (text.equals("Icons anlegen") || text.equals("TYP File erzeugen")) {
					continue;
				}
				if (text.equals("Verzeichnisse erzeugen") || text.equals("JOSM Stil erzeugen")) {
					click(item); // jobs: on empty data they may report a problem, but throw nothing
					closeMessages();
					// Checks only for stack trace lines ("\tat "), so an error line these jobs log
					// about the empty data does not fail the test.
					checkClean(text, "\tat ");
				} else {
					clickAndClose(item, w -> w instanceof Lister || w instanceof Wizard, text);
				}
			}
		}
		clickAndClose(menuItem("Hilfe", "über OSM Composer..."), w -> optionPane(w) != null, "about"); // not Anleitung: a browser
	}

	@Test
	public void recordEditors() throws Exception {
		// Visits the program's public static fields whose declared type is exactly Table and skips
		// tables without an editor.
		for (java.lang.reflect.Field f : MapComposer.class.getFields()) {
			if (f.getType() != Table.class) {
				continue;
			}
			Table<?> table = (Table<?>) f.get(null);
			if (!table.hasEditor()) {
				continue;
			}
			String name = table.getViewName();
			Editor<?> ed = table.getEditor();
			// Opening is deferred with invokeLater and then awaited, because the editor may block
			// the event thread until it is closed.
			SwingUtilities.invokeLater(() -> table.getLister().getPanel().edit(-1, Editor.Action.CREATE));
			waitFor(w -> w == ed, name + " new");
			SwingUtilities.invokeAndWait(() -> fill(ed, 0));
			SwingUtilities.invokeLater(() -> button(ed, "Anlegen").doClick());
			// Closes any messages such as validation complaints. If the editor is still open
			// afterwards, it is cancelled, and the record count below shows whether creating still
			// succeeded.
			closeMessages();
			checkClean(name + " new");
			if (ed.isVisible()) {
				SwingUtilities.invokeAndWait(() -> button(ed, "Abbruch").doClick());
			}
			assertTrue(name + " created", table.getLister().getView().size() > 0);
			// Opens the first record of the lister for editing and cancels, so editing an existing
			// record is covered too.
			SwingUtilities.invokeLater(() -> table.getLister().getPanel().edit(0, Editor.Action.EDIT));
			waitFor(w -> w == ed, name + " existing");
			SwingUtilities.invokeAndWait(() -> button(ed, "Abbruch").doClick());
			checkClean(name + " existing");
		}
	}

	@Test
	public void settings() throws Exception {
		click(button(frame, "Einstellungen"));
		Window dlg = waitFor(w -> "Einstellungen".equals(title(w)), "Einstellungen");
		AbstractButton check = button(dlg, "Zwischendaten neu erzeugen");
		SwingUtilities.invokeAndWait(() -> check.setSelected(true));
		SwingUtilities.invokeAndWait(() -> button(dlg, "OK").doClick());
		checkClean("Einstellungen");
		Properties props = new Properties();
		// The setting is checked in ndsc.props in the work directory after OK, as clearCache=true.
		try (InputStream in = new FileInputStream(new File(dir, "ndsc.props"))) {
			props.load(in);
		}
		assertEquals("true", props.getProperty("clearCache"));
	}

	@Test
	public void dataWizard() throws Exception {
		RegionEdit ed = (RegionEdit) MapComposer.tblRegion.getEditor();
		SwingUtilities.invokeLater(() -> MapComposer.tblRegion.getLister().getPanel().edit(-1, Editor.Action.CREATE));
		waitFor(w -> w == ed, "Region");
		// A name and a box are filled in before the wizard is opened; both windows are then
		// cancelled, so no region is saved.
		SwingUtilities.invokeAndWait(() -> {
			ed.name.setText("Test");
			ed.lonMin.setText("11.0");
			ed.lonMax.setText("11.2");
			ed.latMin.setText("48.0");
			ed.latMax.setText("48.1");
		});
		click(button(ed, "Datenquellen-Assistent"));
		Window wiz = waitFor(w -> w instanceof DataWizard, "DataWizard");
		SwingUtilities.invokeAndWait(() -> button(wiz, "Abbruch").doClick());
		SwingUtilities.invokeAndWait(() -> button(ed, "Abbruch").doClick());
		checkClean("DataWizard");
	}

	@Test
	public void iconImport() throws Exception {
		click(menuItem("Werkzeuge", "Icons anlegen"));
		Window w = waitFor(x -> find(x, JFileChooser.class, c -> true) != null, "Icons anlegen");
		JFileChooser chooser = find(w, JFileChooser.class, c -> true);
		File png = new File(dir, "bank.png");
		// A blank 16x16 PNG written into the work directory is the only file chosen.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFiles(new File[] { png });
			chooser.approveSelection();
		});
		Window topo = waitFor(x -> optionPane(x) != null, "Objekttyp");
		SwingUtilities.invokeLater(() -> button(topo, "OK").doClick());
		// The completion message is told apart from the type dialog by excluding that window.
		Window done = waitFor(x -> x != topo && optionPane(x) != null, "1 Kartenobjekte angelegt");
		SwingUtilities.invokeAndWait(() -> done.setVisible(false));
		checkClean("Icons anlegen");
		// Exactly one map item is expected, which holds because this test runs before the others
		// that create map items.
		assertEquals(1, MapComposer.tblMapItem.getLister().getView().size());
	}

	@Test
	public void newMapItemPreviews() throws Exception {
		// Kartenobjekte, "Neuer Eintrag" twice: a line object with design "Farben"; each gets its own preview
		MapItemEdit ed = (MapItemEdit) MapComposer.tblMapItem.getEditor();
		Color[] colors = { new Color(0xFF00FF), new Color(0x00FF00) };
		for (Color color : colors) {
			SwingUtilities.invokeLater(() -> MapComposer.tblMapItem.getLister().getPanel().edit(-1, Editor.Action.CREATE));
			waitFor(w -> w == ed, "Kartenobjekt new");
			SwingUtilities.invokeAndWait(() -> {
				// Index 2 of the topo box and index 1 of the design box give the line object of
				// design "Farben" described above.
				ed.topo.setSelectedIndex(2);
				ed.customize.setSelectedIndex(1);
				ed.tooltip.setText("Linie " + color.getRGB());
				ed.lineWidth.setText("3");
				ed.frontColor.setColor(color);
				button(ed, "Anlegen").doClick();
			});
			checkClean("Kartenobjekt new");
		}
		for (Color color : colors) {
			MapItem item = MapComposer.tblMapItem.getAccessView().find("tooltip", "Linie " + color.getRGB());
			// Each item's preview file is named after its id, and pixel (10, 2) must show that
			// item's own colour, so the two previews are not one shared image.
			assertEquals("previews/item" + item.id + ".png", item.icon);
			BufferedImage img = ImageIO.read(new File(FieldIcon.getIconStore(), item.icon));
			assertEquals(color.getRGB(), img.getRGB(10, 2));
		}
	}

	@Test
	public void obsoleteLayerTypesStayWhenSaved() throws Exception {
		// Kartenebenen: a layer of an obsolete type, opened and saved in its editor, keeps its type
		Editor<Layer> ed = MapComposer.tblLayer.getEditor();
		for (int type : new int[] { LayerType.FOREGROUND, LayerType.ADDITION }) {
			Layer layer = MapComposer.tblLayer.getAccessView().create();
			layer.name = "Ebene " + type;
			// FOREGROUND and ADDITION are set directly on the record, without the editor's
			// choices, and the editor's save must keep them.
			layer.type.set(type);
			layer.update();
			Layer saved = MapComposer.tblLayer.getAccessView().find("name", "Ebene " + type);
			SwingUtilities.invokeLater(() -> ed.edit(saved, Editor.Action.EDIT));
			waitFor(w -> w == ed, "Ebene " + type);
			SwingUtilities.invokeAndWait(() -> button(ed, "Speichern").doClick());
			checkClean("Ebene " + type);
			assertEquals(type, MapComposer.tblLayer.getAccessView().find("name", "Ebene " + type).type.getID());
		}
	}

	@Test
	public void previewsFillTheirWholeWidth() throws Exception {
		// the previews of design "Farben" are tiled: an area covers all 32x16 pixels, a line all 32 columns
		MapItem item = new MapItem();
		item.frontColor = Color.BLUE;
		item.backColor = Color.YELLOW;
		item.topo.set(TopoClass.POLYGON);
		// savePreviewImage's result is read back with ImageIO. The bottom-right pixel (31, 15) of
		// a 32x16 area preview must still be the front colour.
		BufferedImage area = ImageIO.read(MapItemEdit.savePreviewImage(901, item));
		assertEquals(Color.BLUE.getRGB(), area.getRGB(31, 15));
		item.topo.set(TopoClass.LINE);
		item.lineWidth = 2;
		item.borderWidth = 1;
		BufferedImage line = ImageIO.read(MapItemEdit.savePreviewImage(902, item));
		// With line width 2 and border width 1, column 31 has the yellow back colour in row 1 and
		// the blue front colour in row 2, so the line pattern also reaches the last column.
		assertEquals(Color.YELLOW.getRGB(), line.getRGB(31, 1));
		assertEquals(Color.BLUE.getRGB(), line.getRGB(31, 2));
	}

	// ---------------------------------------------------------------- helpers

	private static String title(Window w) {
		// Windows that are neither Dialog nor Frame, and null titles, give "", so callers can
		// compare without a null check.
		String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
		return t == null ? "" : t;
	}

	/** Puts rising numbers into the empty or 0 text fields (min &lt; max), selects the first entry in unset lists. */
	private static int fill(Component c, int n) {
		// The pattern accepts "", "0", "0.0" and similar zero texts. Numbering follows the
		// component tree, so a min field laid out before its max field gets the smaller number,
		// for example 1 and 2.
		if (c instanceof JTextField && ((JTextField) c).isEditable() && ((JTextField) c).getText().matches("0?(\\.0*)?")) {
			((JTextField) c).setText(Integer.toString(++n));
		}
		if (c instanceof JComboBox) {
			JComboBox<?> box = (JComboBox<?>) c;
			// Steps through the items until the selection is neither null nor blank, so it stops
			// at the first non-blank entry.
			for (int i = 0; i < box.getItemCount() && (box.getSelectedItem() == null || box.getSelectedItem().toString().trim().isEmpty()); i++) {
				box.setSelectedIndex(i);
			}
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				// The counter is passed down and returned so numbers keep rising across nested
				// containers.
				n = fill(child, n);
			}
		}
		return n;
	}

	private static JOptionPane optionPane(Window w) {
		return find(w, JOptionPane.class, x -> true);
	}

	private static List<JMenuItem> items(String menu) {
		List<JMenuItem> list = new ArrayList<JMenuItem>();
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu m = frame.getJMenuBar().getMenu(i);
			if (m.getText().equals(menu)) {
				// Collects every JMenuItem of each menu with this text, submenus included since
				// JMenu is a JMenuItem. Other components such as separators are skipped.
				for (Component c : m.getMenuComponents()) {
					if (c instanceof JMenuItem) {
						list.add((JMenuItem) c);
					}
				}
			}
		}
		assertFalse("menu " + menu, list.isEmpty());
		return list;
	}

	private static JMenuItem menuItem(String menu, String text) {
		for (JMenuItem item : items(menu)) {
			if (item.getText().equals(text)) {
				return item;
			}
		}
		throw new AssertionError("menu entry " + text);
	}

	private static void click(AbstractButton b) {
		// Deferred so that a modal window opened by the click does not block the calling test
		// thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Clicks the button, waits for the window it opens and closes that. */
	private static void clickAndClose(AbstractButton b, Predicate<Window> p, String what) throws Exception {
		// Windows already showing are excluded, so that an earlier window matching the predicate,
		// such as another Lister, is not taken for the new one.
		List<Window> before = showing();
		click(b);
		Window w = waitFor(x -> !before.contains(x) && p.test(x), what);
		SwingUtilities.invokeAndWait(() -> w.setVisible(false));
		checkClean(what);
	}

	private static List<Window> showing() {
		List<Window> list = new ArrayList<Window>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				list.add(w);
			}
		}
		return list;
	}

	/** Waits for the window and lets it settle; names it on failure. */
	private static Window waitFor(Predicate<Window> p, String what) throws Exception {
		try {
			Window w = ComposerFixture.waitFor(p);
			// The pause gives the window time to finish building before it is used.
			Thread.sleep(300);
			return w;
		} catch (AssertionError e) {
			// Replaces the fixture's assertion with one naming the expected window.
			throw new AssertionError(what + " does not open");
		}
	}

	/** Waits for one message box and closes it. */
	private static void closeMessage() throws Exception {
		Window w = waitFor(x -> optionPane(x) != null, "message");
		SwingUtilities.invokeAndWait(() -> w.setVisible(false));
	}

	/** Closes the message boxes that come up within a second. */
	private static void closeMessages() throws Exception {
		// Ten rounds of 100 ms. Each closed box resets the counter, so the loop ends only after
		// about a second passes with no new box.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> { });
			for (Window w : showing()) {
				JOptionPane pane = optionPane(w);
				if (pane != null) {
					System.out.println("message: " + pane.getMessage());
					SwingUtilities.invokeAndWait(() -> w.setVisible(false));
					i = 0;
				}
			}
		}
	}

	private static void checkClean(String what) throws Exception {
		checkClean(what, " [E] ");
	}

	/** Fails on an uncaught exception or on the mark (error line, stack trace) in the new part of ndsc.log. */
	private static void checkClean(String what, String mark) throws Exception {
		// Lets pending event-thread work, and the log lines it writes, finish before the log is
		// read.
		SwingUtilities.invokeAndWait(() -> { });
		String log = new String(Files.readAllBytes(new File(dir, "ndsc.log").toPath()), StandardCharsets.UTF_8);
		String seen = logSeen;
		logSeen = log;
		// The copy is taken before clearing so that exceptions from this step are reported once
		// and not carried into the next check.
		List<Throwable> thrown = new ArrayList<Throwable>(errors);
		errors.clear();
		assertTrue(what + ": " + thrown, thrown.isEmpty());
		assertFalse(what + ": " + log, log.substring(seen.length()).contains(mark));
	}
}
