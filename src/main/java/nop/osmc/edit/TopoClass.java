/*
 * Topology choices for rules, with getType mapping IDs 0 to 2 to "node" or "way".
 */
package nop.osmc.edit;

import nop.ndsc.data.ChoiceDef;

/*
 * ChoiceDef for Topology
 */

public class TopoClass extends ChoiceDef {
	public final static int POINT = 0;
	public final static int POLYGON = 1;
	public final static int LINE = 2;
	
	public final static String [] types = { "node", "way", "way"}; 

	public TopoClass() {
		super(new String [] {
			"point", "polygon", "polyline", "unused"
		});
	}
	
	public static String getType(long id) {
		return types[(int)id];
	}
}
