/*
 * Tests the "JOSM Stil erzeugen" menu entry by running the program in a child JVM whose APPDATA
 * points to a temporary directory. In the child, main starts the program with a map item, rule and
 * conversion setup, runs the menu entry, and exits with 1 if ndsc.log shows a problem. The parent
 * asserts on the exit code and on the files written under JOSM. faults() starts a second child
 * with the argument "faults" only once and keeps its directory, so the four tests after it share
 * one run.
 */
package nop.osmc.generator.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import nop.osmc.ComposerFixture;
import nop.osmc.MapComposer;
import nop.osmc.edit.Customization;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.edit.mapnik.Layer;

/**
 * "JOSM Stil erzeugen" (Werkzeuge) writes style, icons and preferences under %APPDATA%/JOSM. The
 * environment cannot be set in this JVM, so the program runs in a child JVM (main below) with APPDATA.
 */
public class JosmMapperTest {

	@Test
	public void menuWritesStyleIconsAndPreferences() throws Exception {
		File appData = Files.createTempDirectory("appdata").toFile();
		File josm = new File(appData, "JOSM");
		// The existing style source entry must be replaced by the path of the generated style,
		// while the language line stays.
		ComposerFixture.write(new File(josm, "preferences"), "language=de\nmappaint.style.sources=standard.xml\n");
		// The child's working directory is appData, so the relative josm_manual.xml in main is
		// created there; inheritIO shows the child's output.
		ProcessBuilder child = ComposerFixture.child(JosmMapperTest.class).directory(appData).inheritIO();
		child.environment().put("APPDATA", appData.getPath());
		// Exit code 0 means ndsc.log held no " [E] " entry.
		assertEquals(0, ComposerFixture.run(child));

		File style = new File(josm, "osmc_style/osmc_style.xml");
		assertEquals("language=de\nmappaint.style.sources=" + style.getPath() + "\n",
				ComposerFixture.read(new File(josm, "preferences")));
		assertTrue(new File(josm, "osmc_style/bench_web.png").isFile());
		// Priority values are removed so only the rest of the rules is compared.
		String xml = ComposerFixture.read(style).replaceAll("priority=\"\\d+\"", "");
		// The route_marker rule has no entry. The bench icon refers to bench_web.png, and the
		// manual rules file's text comes just before the closing tag.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rules author=\"OSM Composer\">\n"
				+ "<rule>\n<condition k=\"highway\" v=\"path\"></condition>\n<linemod  mode=\"under\" width=\"5\" colour=\"#FF0000\"></linemod>\n</rule>\n"
				+ "<rule>\n<condition k=\"amenity\" v=\"bench\"></condition>\n"
				+ "<icon  src=\"osmc_style/bench_web.png\" annotate=\"true\"></icon>\n</rule>\n"
				+ "<rule>\n<condition k=\"highway\" v=\"path\"></condition>\n<line  width=\"5\" colour=\"#FF0000\"></line>\n</rule>\n"
				+ "<!-- manual rules -->\n</rules>", xml);
	}

	/**
	 * Directory of the single "faults" child run, filled on the first call of faults() and reused
	 * by later tests.
	 */
	private static File faultsAppData;

	/** Icons that are missing or have many colours, a point rule without layer and the Potlatch folder setting. */
	private static File faults() throws Exception {
		if (faultsAppData == null) {
			faultsAppData = Files.createTempDirectory("appdata").toFile();
			ComposerFixture.write(new File(faultsAppData, "JOSM/preferences"), "language=de\n");
			new File(faultsAppData, "potlatch").mkdir();
			ProcessBuilder child = ComposerFixture.child(JosmMapperTest.class, "faults").directory(faultsAppData).inheritIO();
			child.environment().put("APPDATA", faultsAppData.getPath());
			assertEquals("no exception in the child", 0, ComposerFixture.run(child));
		}
		return faultsAppData;
	}

	private static String faultsStyle() throws Exception {
		return ComposerFixture.read(new File(faults(), "JOSM/osmc_style/osmc_style.xml")).replaceAll("priority=\"\\d+\"", "");
	}

	@Test
	public void pointRuleWithMissingIcon() throws Exception {
		// An item whose icon file does not exist gives an icon element without src.
		assertTrue(faultsStyle(), faultsStyle().contains("<condition k=\"amenity\" v=\"toilets\"></condition>\n<icon  annotate=\"true\"></icon>\n"));
	}

	@Test
	public void pointRuleWithoutLayer() throws Exception {
		// The bench rule has layer 0, which gives annotate="false", and only bench.png exists in
		// this run.
		assertTrue(faultsStyle(), faultsStyle().contains("<condition k=\"amenity\" v=\"bench\"></condition>\n<icon  src=\"osmc_style/bench.png\" annotate=\"false\"></icon>\n"));
	}

	@Test
	public void areaIconWithManyColours() throws Exception {
		// The 1024-colour icon appears as an area element with a colour.
		assertTrue(faultsStyle(), faultsStyle().contains("<condition k=\"landuse\" v=\"forest\"></condition>\n<area  colour=\"#"));
	}

	@Test
	public void potlatchTemplateInPotlatchFolder() throws Exception {
		// The Potlatch template is written into the folder set as potlatchPath and names the
		// feature by the item's tooltip.
		assertTrue(ComposerFixture.read(new File(faults(), "potlatch/template.xml")).contains("<feature name=\"Wald\">"));
	}

	/** the child JVM: starts the program with a few rules (with "faults": those of faults()) and runs the menu entry */
	public static void main(String[] args) throws Exception {
		ComposerFixture.exitOnError();
		// Any argument selects the fault setup.
		if (args.length > 0) {
			faultsMain();
			return;
		}
		// Its content is expected at the end of the generated style.
		File manual = ComposerFixture.write(new File("josm_manual.xml").getAbsoluteFile(), "<!-- manual rules -->\n");
		ComposerFixture.start("josmManual", manual.getAbsolutePath());
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		// Blank 16 x 16 images; both the plain and the _web file are present.
		ImageIO.write(img, "png", new File(ComposerFixture.dir, "bench.png"));
		ImageIO.write(img, "png", new File(ComposerFixture.dir, "bench_web.png"));
		Layer layer = poiLayer();
		MapItem icon = item(Customization.ICON);
		icon.icon = "bench.png";
		icon.update();
		MapItem red = item(1); // customized by colours
		red.frontColor = Color.RED;
		red.lineWidth = 2;
		red.borderWidth = 1;
		red.backColor = Color.RED;
		red.update();
		ComposerFixture.rule(TopoClass.POINT, "amenity", "bench", icon.id, layer.id);
		long path = ComposerFixture.rule(TopoClass.LINE, "highway", "path", red.id, layer.id).id;
		// A LINE rule for route_marker that must not show up in the style.
		ComposerFixture.rule(TopoClass.LINE, "route_marker", "marker_red", red.id, layer.id); // route markers are left out

		// A way conversion whose condition is highway=path and whose action refers to the path
		// rule.
		Conversion conv = MapComposer.tblConversion.getAccessView().create();
		conv.name = "Pfad";
		conv.forWay = true;
		conv.update();
		ConvertRule cond = MapComposer.tblConvertRule.getAccessView().create();
		cond.conversion.set(conv.id);
		cond.tag = "highway";
		cond.value = "path";
		cond.update();
		ConvertAction action = MapComposer.tblConvertAction.getAccessView().create();
		action.conversion.set(conv.id);
		action.rule.set(path);
		action.update();

		ComposerFixture.menu("Werkzeuge", "JOSM Stil erzeugen");
		// The exit code reports whether any " [E] " entry was logged.
		System.exit(ComposerFixture.read(new File(ComposerFixture.dir, "ndsc.log")).contains(" [E] ") ? 1 : 0);
	}

	private static void faultsMain() throws Exception {
		ComposerFixture.start("potlatchPath", new File("potlatch").getAbsolutePath());
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(ComposerFixture.dir, "bench.png"));
		BufferedImage wood = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 32 * 32; i++)
			wood.setRGB(i % 32, i / 32, 0xFF000000 | i * 8); // a gradient of 1024 colours
		ImageIO.write(wood, "png", new File(ComposerFixture.dir, "wood.png"));
		Layer layer = poiLayer();
		MapItem missing = item(Customization.ICON);
		missing.icon = "missing.png";
		missing.update();
		MapItem bench = item(Customization.ICON);
		bench.icon = "bench.png";
		bench.update();
		MapItem forest = item(Customization.ICON);
		forest.topo.set(TopoClass.POLYGON);
		forest.icon = "wood.png";
		forest.tooltip = "Wald";
		forest.update();
		ComposerFixture.rule(TopoClass.POINT, "amenity", "toilets", missing.id, layer.id);
		ComposerFixture.rule(TopoClass.POINT, "amenity", "bench", bench.id, 0);
		ComposerFixture.rule(TopoClass.POLYGON, "landuse", "forest", forest.id, layer.id);
		ComposerFixture.menu("Werkzeuge", "JOSM Stil erzeugen");
		// This run fails only if the log mentions an Exception, so logged errors about the faulty
		// items do not fail it.
		System.exit(ComposerFixture.read(new File(ComposerFixture.dir, "ndsc.log")).contains("Exception") ? 1 : 0);
	}

	private static Layer poiLayer() {
		Layer layer = MapComposer.tblLayer.getAccessView().create();
		layer.name = "POI";
		layer.textSize = 8;
		layer.update();
		return layer;
	}

	/**
	 * Creates and stores the item, then returns the copy reloaded by id from the table.
	 */
	private static MapItem item(int customize) {
		MapItem item = MapComposer.tblMapItem.getAccessView().create();
		item.customize.set(customize);
		item.update();
		return MapComposer.tblMapItem.getAccessView().gotoID(item.id);
	}

}
