/*
 * Record for one sub-map of a profile, holding a link to the owning Profile, a map name, the name
 * of a polygon file and a display colour that is blue by default. readOutline loads the polygon
 * file from the input directory into memory. intersects tests a map area against that loaded
 * outline, so readOutline must run first and again after poly changes.
 */
package nop.osmc.edit.garmin;

import com.seisw.util.geom.Poly;

import java.awt.Color;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldString;
import nop.osm.MapArea;
import nop.osmc.Dir;
import nop.osmc.edit.overview.Outline;

public class SubMap extends Record
{
	public Link profile=new Link();
	public String name;
	public String poly;
	public Color color=new Color(Color.BLUE.getRGB());
	
	private Poly outline;
	

	public void define() throws NoSuchFieldException, IllegalAccessException
	{
		addFieldList(
				new FieldLink("profile", "Job", "Profile", "name", FieldFlags.NO_EDIT),
				new FieldString("name", "Kartenname"),
				new FieldString("poly", "Polygon"),
				new FieldColor("color", "Farbe")
			);

		addIndexList(
				new Index("nach Name", "name"),
				new Index("nach Job", "profile")
			);
	}
	
	
	@Override public String toString()
	{
		return "SubMap "+poly;
	}
	

	public void readOutline()
	{
		outline=Outline.load(Dir.getInputFile(poly));
	}
	
	
	public boolean intersects(MapArea seg)
	{
		return Outline.intersects(outline, seg);
	}
}
