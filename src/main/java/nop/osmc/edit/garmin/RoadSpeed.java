/*
 * Road speed choice with nine entries; the same index selects a representative speed in km/h and a
 * set of announcement distances.
 */
package nop.osmc.edit.garmin;

import nop.ndsc.data.ChoiceDef;

public class RoadSpeed extends ChoiceDef
{
	public RoadSpeed()
	{
		super(new String[] { " ", "< 5 kmh/h", "5-20 km/h", "20-40 km/h", "40-60 km/h", 
				"60-80 km/h", "80-90 km/h", "90-110 km/h", "> 110 km/h" 
			});
	}

	/**
	 * There is one value per label, e.g. index 3, "20-40 km/h", gives 30.
	 */
	private static int[] routeSpeed={ 0, 5, 10, 30, 50, 70, 85, 100, 160 };

	public static int getRouteSpeed(long index)
	{
		return routeSpeed[(int)index];
	}
	
	
	/*  Liefert eine Sammlung von Werten, ab denen die Zuweisung erhöht wird.
	    Alle Werte in <strong>10[m]</strong> Einheiten.
	 */
	public static int[] routeAnnounce[]=
	{
		null,
		{  20,   50, 100 },
		{  20,  100, 200 },
		{  30,  100, 200 },
		{  40,  150, 400 },
		{  60,  200, 600 },
		{ 100,  300, 800 }, 
		{ 150,  400, 1000 },
		{ 200,  600, 1500 }
	};
	

	/**
	 * Index 0 yields null; index 4 yields 40, 150 and 400, i.e. 400, 1500 and 4000 metres.
	 */
	public static int[] getRouteAnnounce(long index)
	{
		return routeAnnounce[(int)index];
	}
	
}
