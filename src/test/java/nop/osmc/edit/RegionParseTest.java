/*
 * Drives the region editor's URL parser and its segment overview through their buttons. parse
 * resets the four box fields to 0.0, types a URL into the parser field, clicks Parsen and returns
 * the fields as one string, so a URL that is not taken reads as four zeros. The second test stores
 * a region and one segment directly through the access views before opening the editor on that
 * region.
 */
package nop.osmc.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.Editor;
import nop.osm.Segment;
import nop.osmc.ComposerFixture;
import nop.osmc.MapComposer;

/**
 * RegionEdit: "Parsen" fills the box from a slippy-map URL (lat=, lon=, zoom=), "Aufteilung" shows
 * the region's segments.
 */
public class RegionParseTest {

	private static RegionEdit ed;

	@BeforeClass
	public static void start() throws Exception {
		ComposerFixture.start();
		ed = (RegionEdit) MapComposer.tblRegion.getEditor();
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	private static String parse(String url) throws Exception {
		// The parser field has no name of its own and is found as the editable 20-column field,
		// other than the name field, that shares a parent with the Parsen button.
		JTextField parser = ComposerFixture.find(ed, JTextField.class, f -> f.getColumns() == 20 && f != ed.name && f.isEditable()
				&& f.getParent() == ComposerFixture.button(ed, "Parsen").getParent());
		SwingUtilities.invokeAndWait(() -> {
			for (JTextField f : new JTextField[] { ed.lonMin, ed.lonMax, ed.latMin, ed.latMax }) {
				f.setText("0.0");
			}
			parser.setText(url);
			ComposerFixture.button(ed, "Parsen").doClick();
		});
		return ed.lonMin.getText() + " " + ed.lonMax.getText() + " " + ed.latMin.getText() + " " + ed.latMax.getText();
	}

	@Test
	public void parsenFillsTheBoxAroundTheMapCentre() throws Exception {
		SwingUtilities.invokeLater(() -> MapComposer.tblRegion.getLister().getPanel().edit(-1, Editor.Action.CREATE));
		ComposerFixture.waitFor(w -> w == ed);
		// zoom 12: half extent 30/2^8 degrees, widened to tenths
		assertEquals("8.4 8.8 49.9 50.3", parse("https://www.openstreetmap.org/?lat=50.1&lon=8.6&zoom=12&layers=M"));
		// Parameter order does not matter; at zoom 20 the half extent 30/2^16 is about 0.0005, and
		// widening to tenths still gives 8.5 to 8.7 and 50.0 to 50.2.
		assertEquals("8.5 8.7 50.0 50.2", parse("http://example.org/map?zoom=20&lon=8.6&lat=50.1"));
		// For zoom 4, and for a #map= fragment without query parameters, the fields are expected
		// to stay as reset.
		assertEquals("0.0 0.0 0.0 0.0", parse("https://www.openstreetmap.org/?lat=50.1&lon=8.6&zoom=4"));
		assertEquals("0.0 0.0 0.0 0.0", parse("https://www.openstreetmap.org/#map=12/50.1/8.6"));
		SwingUtilities.invokeAndWait(ComposerFixture.button(ed, "Abbruch")::doClick);
	}

	@Test
	public void aufteilungShowsTheSegmentsOfASavedRegion() throws Exception {
		Region region = MapComposer.tblRegion.getAccessView().create();
		region.name = "Segmentiert";
		region.update();
		Segment seg = MapComposer.tblSegment.getAccessView().create();
		seg.region.set(region.id);
		seg.lonMin = 8;
		seg.lonMax = 8.5;
		seg.latMin = 50;
		seg.latMax = 50.5;
		seg.level = 3;
		seg.update();
		// The region must be the lister's only entry, so edit(0) opens it.
		assertEquals(1, MapComposer.tblRegion.getLister().getView().size());
		SwingUtilities.invokeLater(() -> MapComposer.tblRegion.getLister().getPanel().edit(0, Editor.Action.EDIT));
		ComposerFixture.waitFor(w -> w == ed);
		SwingUtilities.invokeLater(ComposerFixture.button(ed, "Aufteilung")::doClick);
		// The overview window is recognised by its simple class name, and a width over 300 shows
		// it was laid out with content.
		Window overview = ComposerFixture.waitFor(w -> w.getClass().getSimpleName().equals("SegmentOverview"));
		assertTrue(overview.getWidth() > 300);
		SwingUtilities.invokeAndWait(() -> overview.setVisible(false));
		SwingUtilities.invokeAndWait(ComposerFixture.button(ed, "Abbruch")::doClick);
	}
}
