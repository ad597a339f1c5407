/*
 * Road class choice whose index also selects a route weight, e.g. index 3, "Landstraßen", gives
 * 40; index 0 is blank with weight 0.
 */
package nop.osmc.edit.garmin;

import nop.ndsc.data.ChoiceDef;

public class RoadClass extends ChoiceDef
{
	private static int[] routeWeight={ 0, 10, 10, 40, 80, 150 };
	
	
	public RoadClass()
	{
		super(new String[] { " ", "Wohngebiet, Feldweg", "Kreisverkehr", "Landstraßen", 
					"Hauptverbindungsstraßen", "Autobahnen" });
	}
	
	public static int getRouteWeight(long index)
	{
		return routeWeight[(int)index];
	}
}
