/*
 * Exercises the list tools of the route lister through its real popup menus, plus a search on the
 * render rule lister. All tests share one static lister panel over two routes created once, Rotweg
 * (osm id 11, distance 1200) and Blauweg (12, 800), so each test clears the view's filter before
 * it starts and deletes any extra routes in a finally block. Tools that block on a modal dialog
 * are started on a worker thread or deferred with invokeLater. The test thread then waits for the
 * window, fills it in on the event thread and presses its button.
 */
package nop.osmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.NDSC;
import nop.ndsc.View;
import nop.ndsc.export.ListOutput;
import nop.ndsc.lister.ListerPanel;
import nop.ndsc.view.ConditionNumberList;
import nop.ndsc.view.FilterManager;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Route;

/**
 * List tools on the route list: export in the four registered formats, a filter saved to
 * &lt;user&gt;.flt and restored from it, replace, sum and the column layout; search on the render rules.
 * The tools are started from the lister's popup menus as a user does.
 */
public class ListToolsTest {

	/**
	 * Route lister panel shared by every test; its view keeps whatever filter the previous test
	 * left, which is why tests begin with clearFilter.
	 */
	private static ListerPanel<Route> panel;

	@BeforeClass
	public static void start() throws Exception {
		ComposerFixture.start();
		// These two routes are the whole data set: the sum test expects 1200 + 800 = 2000 and the
		// export test expects exactly two data rows.
		route(11, "Rotweg", 1200);
		route(12, "Blauweg", 800);
		panel = MapComposer.tblRoute.getLister().getPanel();
		View<Route> view = panel.getView();
		view.setIndex(0);
		// The lister is shown once, on the event thread, before any test opens popups on its
		// table.
		SwingUtilities.invokeAndWait(() -> MapComposer.tblRoute.getLister().setVisible(true));
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	/**
	 * Creates the record through the table's access view and commits the fields with update before
	 * returning it, so the lister's view can show it.
	 */
	private static Route route(long osmId, String name, long distance) {
		Route r = MapComposer.tblRoute.getAccessView().create();
		r.osmId = osmId;
		r.name = name;
		r.distance = distance;
		r.update();
		return r;
	}

	/** exports the list in the format at index type into the file, answering the file chooser */
	private static String export(int type, String name) throws Exception {
		File file = new File(ComposerFixture.dir, name);
		// write blocks while its file chooser is open, so it runs on its own thread; the test
		// thread answers the chooser and then joins for at most ten seconds.
		Thread t = new Thread(() -> ListOutput.getInstance().write(type, panel));
		t.start();
		Window w = ComposerFixture.waitFor(x -> ComposerFixture.find(x, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = ComposerFixture.find(w, JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		t.join(10000);
		// Matches by prefix because the written file may carry an extra ending. The four names
		// used do not prefix one another, so exactly one file is expected each time.
		File[] written = ComposerFixture.dir.listFiles((d, n) -> n.startsWith(name));
		assertEquals(1, written.length);
		return ComposerFixture.read(written[0]);
	}

	@Test
	public void exportWritesVisibleColumnsInEachFormat() throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.getView().clearFilter());
		String html = export(0, "routen_html");
		assertTrue(html, html.contains("<TR><TH>Name</TH><TH>ID</TH>") && html.contains("<TR  bgcolor=#ffffff><TD>Blauweg</TD><TD>12</TD>"));
		// Four lines: csv[1] is the header and the two data rows follow, so the regex accepts
		// Blauweg on either of the last two lines.
		String[] csv = export(1, "routen_csv").split("\r?\n");
		assertEquals(4, csv.length);
		assertTrue(csv[1], csv[1].startsWith("\"Name\";\"ID\";"));
		assertTrue(csv[2] + csv[3], (csv[2] + "\n" + csv[3]).matches("(?s)(.*\n)?\"Blauweg\";12;\"\";.*"));
		String spaces = export(2, "routen_spaces");
		// With the spaces format, Blauweg is cut to "Blauwe" by its column width and 1200 is
		// padded with trailing blanks.
		assertTrue(spaces, spaces.contains("\nBlauwe") && spaces.contains("1200  ")); // cut or padded to column width
		String tabs = export(3, "routen_tabs");
		assertTrue(tabs, tabs.matches("(?s).*\nRotweg\t11\t.*"));
	}

	@Test
	public void savedFilterIsRestoredFromTheFltFile() throws Exception {
		View<Route> view = panel.getView();
		SwingUtilities.invokeAndWait(() -> {
			view.clearFilter();
			view.addFilter("name", 0, "Rot", false);
		});
		// The name condition "Rot" leaves only Rotweg of the two routes.
		assertEquals(1, view.size());
		store(view, "nur Rot");
		// NDSC.save writes the stored filters to <user>.flt in the fixture directory, named by the
		// user.name system property.
		NDSC.save();
		assertTrue(new File(ComposerFixture.dir, System.getProperty("user.name") + ".flt").isFile());

		SwingUtilities.invokeAndWait(view::clearFilter);
		assertEquals(2, view.size());
		// Uses a new FilterManager rather than the shared NDSC.getFilterManager(), so the restored
		// filter does not come from that instance's memory.
		SwingUtilities.invokeAndWait(() -> new FilterManager().restore(view, "nur Rot"));
		assertEquals(1, view.size());
		assertEquals("Rotweg", view.goTop().name);
	}

	/** saves the filter of the view under the name, answering the name dialog */
	private static void store(View<Route> view, String name) throws Exception {
		// storeCurrent waits for the name dialog, so it runs on a worker thread while the test
		// types the name into the option pane and clicks OK.
		Thread t = new Thread(() -> NDSC.getFilterManager().storeCurrent(view));
		t.start();
		Window w = ComposerFixture.waitFor(x -> ComposerFixture.find(x, JOptionPane.class, c -> true) != null);
		SwingUtilities.invokeAndWait(() -> {
			ComposerFixture.find(w, JTextField.class, c -> true).setText(name);
			ComposerFixture.button(w, "OK").doClick();
		});
		t.join(10000);
	}

	@Test
	public void savedFilterWithAClipboardListRestoresItsOtherConditions() throws Exception {
		View<Route> view = panel.getView();
		SwingUtilities.invokeAndWait(() -> {
			view.clearFilter();
			// The id-list condition (11 and 12) plus the name condition leave one row. After
			// restoring, the name condition must still narrow the two listed ids to Rotweg.
			view.addFilter(new ConditionNumberList(MapComposer.tblRoute.getHeader().getField("osmId"), new long[] { 11, 12 }));
			view.addFilter("name", 0, "Rot", false);
		});
		store(view, "Rot aus Liste");
		SwingUtilities.invokeAndWait(view::clearFilter);
		SwingUtilities.invokeAndWait(() -> NDSC.getFilterManager().restore(view, "Rot aus Liste"));
		assertEquals(1, view.size());
		assertEquals("Rotweg", view.goTop().name);
		// Leaves the view unfiltered for the tests that follow.
		SwingUtilities.invokeAndWait(view::clearFilter);
	}

	@Test
	public void rowOfADeletedRecordShowsTheNextRecord() throws Exception {
		Route green = route(21, "Grünweg", 0);
		Route yellow = route(22, "Gelbweg", 0);
		try {
			SwingUtilities.invokeAndWait(() -> {
				View<Route> view = panel.getView();
				view.clearFilter();
				// Takes the model column of "name" as its index in the header's field list.
				int col = MapComposer.tblRoute.getHeader().getFields().indexOf(MapComposer.tblRoute.getHeader().getField("name"));
				view.gotoID(green.id);
				int row = view.getPosition();
				assertEquals("Grünweg", panel.getModel().getValueAt(row, col));
				// Deletes through the access view, not the lister, while the same model row is
				// read again. The record after Grünweg is expected to move up into that row.
				MapComposer.tblRoute.getAccessView().gotoID(green.id).delete();
				assertEquals("Gelbweg", panel.getModel().getValueAt(row, col));
			});
		} finally {
			// Removes the second extra route so later tests see only the two original routes.
			SwingUtilities.invokeAndWait(() -> MapComposer.tblRoute.getAccessView().gotoID(yellow.id).delete());
		}
	}

	/** the view column of the table with this header */
	private static int column(JTable table, String header) {
		// Searches by the model's column name and converts the model index to the view index, so
		// the result is still right after columns have been moved or hidden.
		for (TableColumn c : Collections.list(table.getColumnModel().getColumns())) {
			if (header.equals(table.getModel().getColumnName(c.getModelIndex()))) {
				return table.convertColumnIndexToView(c.getModelIndex());
			}
		}
		throw new AssertionError("column " + header);
	}

	/**
	 * Selects the rows, opens the popup of the list (or of the column header if rows is null) on the
	 * column and clicks the entry; later on the event thread, as it may open a modal dialog.
	 */
	private static void popup(ListerPanel<?> p, String header, String entry, int... rows) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTable table = p.getList();
			int x = table.getCellRect(0, column(table, header), true).x + 2;
			// An explicit null array opens the header popup. Passing no rows gives an empty array
			// instead, which opens the list popup with the selection cleared.
			Component on = rows == null ? table.getTableHeader() : table;
			// A right-button press with the popup-trigger flag set, two pixels inside the column's
			// first cell at height 5.
			MouseEvent me = new MouseEvent(on, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, x, 5, 1, true, MouseEvent.BUTTON3);
			if (rows == null) {
				p.getModel().mouseHandlerHeader(me);
			} else {
				table.clearSelection();
				for (int row : rows) {
					table.addRowSelectionInterval(row, row);
				}
				p.mouseHandler(me);
			}
			// Takes the popup from the first element of the menu selection path, so it relies on
			// the handler having opened a popup. The path is then cleared to close the menu before
			// the entry is clicked.
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			MenuSelectionManager.defaultManager().clearSelectedPath();
			JMenuItem item = ComposerFixture.find(menu, JMenuItem.class, i -> entry.equals(i.getText()));
			if (item == null) {
				throw new AssertionError("popup entry " + entry);
			}
			// The click is deferred so that invokeAndWait returns before a modal dialog opened by
			// the entry blocks the event thread.
			SwingUtilities.invokeLater(item::doClick);
		});
	}

	/** waits for the modal dialog of a tool, types the value and presses OK */
	private static void answer(String value) throws Exception {
		// Only a modal dialog that has an editable text field is accepted, so a plain message box
		// is not taken for the tool's input dialog.
		Window w = ComposerFixture.waitFor(x -> x instanceof JDialog && ((JDialog) x).isModal()
				&& ComposerFixture.find(x, JTextField.class, c -> c.isEditable()) != null);
		SwingUtilities.invokeAndWait(() -> {
			ComposerFixture.find(w, JTextField.class, c -> c.isEditable()).setText(value);
			ComposerFixture.button(w, "OK").doClick();
		});
	}

	@Test
	public void searchSelectsTheNextMatchingRow() throws Exception {
		// Two of the three rules carry "natural", so a second match exists after the first.
		for (String tag : new String[] { "natural", "amenity", "natural" }) {
			MapRule r = MapComposer.tblMapRule.getAccessView().create();
			r.tag = tag;
			r.value = "v";
			r.update();
		}
		ListerPanel<MapRule> rules = MapComposer.tblMapRule.getLister().getPanel();
		SwingUtilities.invokeAndWait(() -> MapComposer.tblMapRule.getLister().setVisible(true));
		popup(rules, "Tag", "Suchen nach Tag");
		answer("natural");
		// The empty invokeAndWait lets queued event-thread work, such as the search after OK,
		// finish before the selection is read.
		SwingUtilities.invokeAndWait(() -> { });
		int first = rules.getList().getSelectedRow();
		assertEquals("natural", rules.getView().goTo(first).tag);
		popup(rules, "Tag", "Weitersuchen");
		SwingUtilities.invokeAndWait(() -> { });
		int next = rules.getList().getSelectedRow();
		assertTrue(first + " " + next, next > first);
		assertEquals("natural", rules.getView().goTo(next).tag);
		SwingUtilities.invokeAndWait(() -> MapComposer.tblMapRule.getLister().setVisible(false));
	}

	@Test
	public void replaceChangesTheSelectedRowsOfTheFilterAndIsSaved() throws Exception {
		View<Route> view = panel.getView();
		// The name filter "Rot" now matches Rotweg and Rotweg Süd, so rows 0 and 1 are the two
		// filtered records and Blauweg stays outside.
		Route south = route(13, "Rotweg Süd", 0);
		try {
			SwingUtilities.invokeAndWait(() -> {
				view.clearFilter();
				view.addFilter("name", 0, "Rot", false);
			});
			popup(panel, "Betreiber", "Ersetzen von Betreiber", 0, 1);
			answer("Alpenverein");
			SwingUtilities.invokeAndWait(view::clearFilter);
			NDSC.save();
			String saved = ComposerFixture.read(new File(ComposerFixture.dir, "Route.tbl"));
			// In the saved table both Rot routes carry "Alpenverein" as the fourth quoted field,
			// while Blauweg's stays empty. This shows that only the selected rows of the filter
			// changed and that the change reached the file.
			assertTrue(saved, saved.matches("(?s).*\"Rotweg\",11,\"[^\"]*\",\"Alpenverein\".*\"Rotweg Süd\",13,\"[^\"]*\",\"Alpenverein\".*"));
			assertTrue(saved, saved.matches("(?s).*\"Blauweg\",12,\"[^\"]*\",\"\".*"));
		} finally {
			SwingUtilities.invokeAndWait(() -> MapComposer.tblRoute.getAccessView().gotoID(south.id).delete());
		}
	}

	@Test
	public void sumShowsTheTotalOfTheColumn() throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.getView().clearFilter());
		popup(panel, "Distanz", "Aufsummieren...", 0);
		Window w = ComposerFixture.waitFor(x -> ComposerFixture.find(x, JOptionPane.class, c -> true) != null);
		JOptionPane message = ComposerFixture.find(w, JOptionPane.class, c -> true);
		assertEquals("Die Summe betr\u00e4gt 2000", message.getMessage());
		// Setting the option pane's value closes the message so the event thread is free again.
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
	}

	@Test
	public void columnLayoutIsSavedAndRestored() throws Exception {
		JDialog dialog = new JDialog(); // an own lister, so that the others keep their columns
		// A separate lister in its own dialog, so hiding and moving columns does not change the
		// shared panel's layout.
		ListerPanel<Route> own = new ListerPanel<Route>(MapComposer.tblRoute, dialog);
		SwingUtilities.invokeAndWait(() -> {
			dialog.add(own);
			dialog.pack();
			dialog.setVisible(true);
		});
		JTable table = own.getList();
		popup(own, "Netz", "Spalte Netz ausblenden", (int[]) null);
		SwingUtilities.invokeAndWait(() -> {
			// Moves Distanz to view position 0 and sets both its preferred and its current width
			// to 123, which the restored lister must reproduce.
			table.moveColumn(column(table, "Distanz"), 0);
			table.getColumnModel().getColumn(0).setPreferredWidth(123);
			table.getColumnModel().getColumn(0).setWidth(123);
		});
		popup(own, "Distanz", "Layout speichern", (int[]) null);
		SwingUtilities.invokeAndWait(dialog::dispose);
		NDSC.save();
		// The saved layout is checked as a setting row with the key ColumnLayout/Route/network in
		// Setting.tbl.
		assertTrue(ComposerFixture.read(new File(ComposerFixture.dir, "Setting.tbl")).matches("(?s).*\"ColumnLayout/Route/network\",\\d+,-1,.*"));

		// A new panel with no parent window builds its columns from the saved layout: Distanz
		// first at width 123, Name after it and Netz absent.
		JTable restored = new ListerPanel<Route>(MapComposer.tblRoute, null).getList(); // as after a restart
		assertEquals("Distanz", restored.getColumnName(0));
		assertEquals(123, restored.getColumnModel().getColumn(0).getPreferredWidth());
		assertEquals("Name", restored.getColumnName(1));
		assertTrue(Collections.list(restored.getColumnModel().getColumns()).stream()
				.noneMatch(c -> "Netz".equals(restored.getModel().getColumnName(c.getModelIndex()))));
	}
}
