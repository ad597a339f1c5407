/*
 * Holds a named area whose outline is read from a polygon file, and decides whether a route's
 * bounding box touches that outline. define registers the fields and an index on order. The shared
 * static OrderHandler maintains order, and ListerHook uses it for move keys. load must run before
 * includes, since outline is only built there.
 */
package nop.osmc.generator;

import com.seisw.util.geom.Clip;
import com.seisw.util.geom.Poly;
import com.seisw.util.geom.PolyDefault;
import com.seisw.util.geom.PolySimple;

import java.io.BufferedReader;
import java.io.FileReader;

import nop.Log;
import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.lister.ListerHookAdapter;
import nop.ndsc.lister.ListerPanel;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.Route;
import nop.tool.OrderHandler;
import nop.tool.OrderedRecord;

public class Area extends Record implements OrderedRecord
{
	public static final OrderHandler orderHandler=new OrderHandler();
	
	public String name;
	public String excludes;
	public String polygon;
	public long order;
	
	/**
	 * Union of all rings read by load; stays null until load reads at least one ring.
	 */
	private Poly outline;

	public void define() throws NoSuchFieldException, IllegalAccessException
	{
		addFieldList(new FieldBase[]{
				new FieldString("name","Name",FieldFlags.REQUIRED), 
				new FieldString("excludes","Ohne Netzwerke"), 
				new FieldString("polygon","Polygonumriß"),
				new FieldLong("order","",FieldFlags.NO_LIST | FieldFlags.NO_SHOW)
		});
		addIndexList(new Index[]{
			new Index("nach Name","order")
		});
	}

	@Override
	public void setNextOrder()
	{
		orderHandler.setNextOrder(this,MapComposer.ar);
	}

	@Override
	public long getOrder()
	{
		return order;
	}

	@Override
	public void setOrder(long order)
	{
		this.order=order;
	}

	public boolean load() 
	{
		try (BufferedReader in=new BufferedReader(new FileReader(Dir.getInputFile(polygon))))
		{
			// The first line is skipped; then each ring runs from a header line to its own END
			// line, and a further END or end of file ends the outer loop.
			in.readLine();
			for (String line=in.readLine();line!=null && line.compareTo("END")!=0;line=in.readLine())
			{
				if (line.startsWith("!")) 
				{
					Log.error("Outline cannot contain holes");
					break;
				}
				Poly poly=new PolySimple();
				for (line=in.readLine();line!=null && line.compareTo("END")!=0;line=in.readLine())
				{
					// With leading blanks, e.g. "  8.5  47.3", split gives "", "8.5", "47.3", so
					// indexes 1 and 2 hold lon and lat.
					String[] parts=line.split("\\s+");
					poly.add(Double.parseDouble(parts[1]),Double.parseDouble(parts[2]));
				}
				if (outline==null) outline=new PolyDefault();
				outline=Clip.union(outline,poly);
			}
			return true;
		}
		catch (Exception e)
		{
			Log.log("reading polygon file",e);
			return false;
		}
	}

	public boolean includes(Route route)
	{
		Poly poly=new PolySimple();
		poly.add(route.lonMin,route.latMin);
		poly.add(route.lonMax,route.latMin);
		poly.add(route.lonMax,route.latMax);
		poly.add(route.lonMin,route.latMax);
		// True when the route's bounding rectangle overlaps the outline at all, even if the
		// route's own points lie outside it.
		return !Clip.intersection(outline,poly).isEmpty();
	}

	public static class ListerHook extends ListerHookAdapter<Area>
	{
		@Override
		public void define(ListerPanel<Area> lister)
		{
			orderHandler.defineMoveKeys(lister);
		}
	}
}
