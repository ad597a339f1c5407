package nop.osmc.generator.simple;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nop.osmc.ComposerFixture;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;

/** The Kosmos rule table (KosmosMapper.generateStyle) from rules of a fresh work directory. */
public class KosmosMapperTest {

	@BeforeClass
	public static void start() throws Exception {
		ComposerFixture.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		ComposerFixture.stop();
	}

	/** a point whose item is designed by colours gets no draw rule, so no closing parenthesis either */
	@Test
	public void pointItemWithColours() throws Exception {
		Layer layer = MapComposer.tblLayer.getAccessView().create();
		layer.name = "POI";
		layer.update();
		MapItem item = MapComposer.tblMapItem.getAccessView().create();
		item.usable = true;
		// Customization 1 designs the item by colours, which leaves the point without a draw rule.
		item.customize.set(1);
		item.frontColor = Color.RED;
		item.update();
		MapRule rule = ComposerFixture.rule(TopoClass.POINT, "amenity", "bench", item.id, layer.id);

		File style = new File(ComposerFixture.dir, "osmc_style");
		assertTrue(new KosmosMapper().generateStyle(style));
		String text = ComposerFixture.read(style);
		// The row is found by the rule id after the underscore. The empty last column ending in
		// "||||" shows that no draw rule was written.
		assertTrue(text, text.contains("_" + rule.id + " ||{{IconNode}}|| {{tag|amenity|bench}} ||||\n"));
	}
}
