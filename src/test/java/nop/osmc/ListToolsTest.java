package nop.osmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.NDSC;
import nop.ndsc.View;
import nop.ndsc.export.ListOutput;
import nop.ndsc.lister.ListerPanel;
import nop.ndsc.view.FilterManager;
import nop.osmc.edit.Route;

/**
 * List tools on the route list: export in the four registered formats and a filter saved to
 * &lt;user&gt;.flt and restored from it.
 */
public class ListToolsTest {

	private static ListerPanel<Route> panel;

	@BeforeClass
	public static void start() throws Exception {
		ComposerFixture.start();
		route(11, "Rotweg", 1200);
		route(12, "Blauweg", 800);
		panel = MapComposer.tblRoute.getLister().getPanel();
		View<Route> view = panel.getView();
		view.setIndex(0);
		SwingUtilities.invokeAndWait(() -> MapComposer.tblRoute.getLister().setVisible(true));
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	private static void route(long osmId, String name, long distance) {
		Route r = MapComposer.tblRoute.getAccessView().create();
		r.osmId = osmId;
		r.name = name;
		r.distance = distance;
		r.update();
	}

	/** exports the list in the format at index type into the file, answering the file chooser */
	private static String export(int type, String name) throws Exception {
		File file = new File(ComposerFixture.dir, name);
		Thread t = new Thread(() -> ListOutput.getInstance().write(type, panel));
		t.start();
		Window w = ComposerFixture.waitFor(x -> ComposerFixture.find(x, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = ComposerFixture.find(w, JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		t.join(10000);
		File[] written = ComposerFixture.dir.listFiles((d, n) -> n.startsWith(name));
		assertEquals(1, written.length);
		return ComposerFixture.read(written[0]);
	}

	@Test
	public void exportWritesVisibleColumnsInEachFormat() throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.getView().clearFilter());
		String html = export(0, "routen_html");
		assertTrue(html, html.contains("<TR><TH>Name</TH><TH>ID</TH>") && html.contains("<TR  bgcolor=#ffffff><TD>Blauweg</TD><TD>12</TD>"));
		String[] csv = export(1, "routen_csv").split("\r?\n");
		assertEquals(4, csv.length);
		assertTrue(csv[1], csv[1].startsWith("\"Name\";\"ID\";"));
		assertTrue(csv[2] + csv[3], (csv[2] + "\n" + csv[3]).matches("(?s)(.*\n)?\"Blauweg\";12;\"\";.*"));
		String spaces = export(2, "routen_spaces");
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
		assertEquals(1, view.size());
		Thread t = new Thread(() -> NDSC.getFilterManager().storeCurrent(view));
		t.start();
		Window w = ComposerFixture.waitFor(x -> ComposerFixture.find(x, JOptionPane.class, c -> true) != null);
		SwingUtilities.invokeAndWait(() -> {
			ComposerFixture.find(w, JTextField.class, c -> true).setText("nur Rot");
			ComposerFixture.button(w, "OK").doClick();
		});
		t.join(10000);
		NDSC.save();
		assertTrue(new File(ComposerFixture.dir, System.getProperty("user.name") + ".flt").isFile());

		SwingUtilities.invokeAndWait(view::clearFilter);
		assertEquals(2, view.size());
		SwingUtilities.invokeAndWait(() -> new FilterManager().restore(view, "nur Rot"));
		assertEquals(1, view.size());
		assertEquals("Rotweg", view.goTop().name);
	}
}
