/*
 * Tests route symbols against rules made once in start. An all-red 8x8 PNG is written to the work
 * dir and attached to a map item, and route_marker, route_base and route_text rules are created,
 * one of them pointing at that item. One test drives the route editor on the Swing thread and
 * checks the saved rule links and the marker image. The other parses symbol strings directly and
 * checks the text part and the error messages.
 */
package nop.osmc.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.ndsc.Editor;
import nop.osmc.ComposerFixture;
import nop.osmc.MapComposer;

/**
 * RouteEdit "Auswerten" parses the osmc:symbol against the route rules (route_marker, route_base,
 * route_text); saving a shown route writes its marker image to web/markers/<osmId>.png.
 */
public class RouteSymbolTest {

	/**
	 * Ids of the rules made in start; the tests compare the rule links and the parsed text colour
	 * against them.
	 */
	private static long line, bar, white, black;

	@BeforeClass
	public static void start() throws Exception {
		ComposerFixture.start();
		BufferedImage icon = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				icon.setRGB(x, y, Color.RED.getRGB());
			}
		}
		ImageIO.write(icon, "png", new File(ComposerFixture.dir, "red_bar.png"));
		MapItem item = MapComposer.tblMapItem.getAccessView().create();
		item.customize.set(Customization.ICON);
		item.icon = "red_bar.png";
		item.update();
		// The fourth argument of the mark_red_bar rule is the item id, which ties this marker to
		// red_bar.png; the other rules pass 0.
		line = ComposerFixture.rule(TopoClass.LINE, "route_marker", "marker_red", 0, 0).id;
		bar = ComposerFixture.rule(TopoClass.POINT, "route_marker", "mark_red_bar", item.id, 0).id;
		white = ComposerFixture.rule(TopoClass.POINT, "route_base", "base_white", 0, 0).id;
		black = ComposerFixture.rule(TopoClass.POINT, "route_text", "text_black", 0, 0).id;
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	@Test
	public void auswertenSetsTheRuleLinksAndSavingWritesTheMarker() throws Exception {
		Route route = MapComposer.tblRoute.getAccessView().create();
		route.osmId = 4711;
		route.name = "Roter Balken";
		// The parts are separated by colons: way colour, background, symbol. They are expected to
		// resolve to marker_red, base_white and mark_red_bar.
		route.renderHint = "red:white:red_bar";
		route.show = true;
		route.update();
		Editor<?> ed = MapComposer.tblRoute.getEditor();
		// Queued with invokeLater so the test thread is not held while the editor opens; waitFor
		// then blocks until the route editor is the window it sees.
		SwingUtilities.invokeLater(() -> MapComposer.tblRoute.getLister().getPanel().edit(0, Editor.Action.EDIT));
		ComposerFixture.waitFor(w -> w == ed);
		// Auswerten runs before Speichern so that the rule links are set on the row that gets
		// stored.
		SwingUtilities.invokeAndWait(ComposerFixture.button(ed, "Auswerten")::doClick);
		SwingUtilities.invokeAndWait(ComposerFixture.button(ed, "Speichern")::doClick);

		Route saved = MapComposer.tblRoute.getAccessView().gotoID(route.id);
		assertEquals(line, saved.lineRule.getID());
		assertEquals(white, saved.backRule.getID());
		assertEquals(bar, saved.iconRule.getID());
		assertEquals(0, saved.icon2Rule.getID());
		BufferedImage marker = ImageIO.read(new File(ComposerFixture.dir, "web/markers/4711.png"));
		// Pixel (8,8) lies outside the 8x8 icon's own range of 0 to 7, so the marker is larger
		// than the icon and still shows its red at that point.
		assertEquals(Color.RED.getRGB(), marker.getRGB(8, 8));
	}

	@Test
	public void symbolParseFindsTextAndRejectsUnknownParts() {
		Symbol.resetRules();
		Symbol text = new Symbol("red:white:red_bar:A1:black", false);
		assertTrue(text.getError(), text.isValid());
		assertEquals("A1", text.getText());
		assertEquals(black, text.getTextColor());

		Symbol shortText = new Symbol("red:white:red_bar:X", false); // short last part: text in black
		assertEquals("X", shortText.getText());
		assertEquals(black, shortText.getTextColor());

		assertFalse(new Symbol("red", false).isValid());
		assertEquals("Ungültige Wegfarbe: pink", new Symbol("pink:white:red_bar", false).getError());
		assertEquals("Ungültiges Symbol: blue_dot", new Symbol("red:white:blue_dot", false).getError());
		assertEquals("Text zu lang: 5", new Symbol("red:white:red_bar:ABCDE:black", false).getError());
		assertEquals("Zu viele Symbole", new Symbol("red:white:red_bar:red_bar:red_bar", false).getError());
	}
}
