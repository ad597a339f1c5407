/*
 * Checks that a new ItemFilter passes a point item, and that after setType(TopoClass.LINE) it
 * passes the line item and rejects the point item.
 */
package nop.osmc.edit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemFilterTest {

	@Test
	public void onlyItemsOfTheChosenTopoPass() {
		MapItem point = new MapItem();
		point.topo.set(TopoClass.POINT);
		MapItem line = new MapItem();
		line.topo.set(TopoClass.LINE);
		ItemFilter filter = new ItemFilter();

		assertTrue(filter.passFilter(point.id, point));
		filter.setType(TopoClass.LINE);
		assertTrue(filter.passFilter(line.id, line));
		assertFalse(filter.passFilter(point.id, point));
	}
}
