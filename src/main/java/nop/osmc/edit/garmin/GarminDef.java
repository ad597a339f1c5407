/*
 * Record describing one Garmin type, or a range of type IDs, for a topo class, with a display name
 * and a description. importDefs fills the records from a tab-separated text file. contains tests
 * whether an ID falls in a record's range. lookup walks the non-extended records of one topo class
 * and returns the first that contains an ID. IDs are two-character uppercase hex strings, and
 * sub-IDs count only for points.
 */
package nop.osmc.edit.garmin;

import java.io.BufferedReader;
import java.io.FileReader;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osmc.MapComposer;
import nop.osmc.edit.TopoClass;

public class GarminDef extends Record
{
	public String name;
	public Choice topo=new Choice(new TopoClass());

	public String startID;
	public String startSub;
	public String endID;
	public String endSub;              //Spanne: bspw. xx00-xxff auf andere Art und Weise
	public String comment;
	public boolean extended;
	public boolean fixed;          // unveränderlich, bspw. Zwischenlevel
	
	
	public void define() throws NoSuchFieldException, IllegalAccessException
	{
		addFieldList(
				new FieldString("name", "Garmin Name", FieldFlags.REQUIRED),
				new FieldChoice("topo", "Topo", FieldFlags.ACTION),
					
				new FieldString("startID", "ID"),
				new FieldString("startSub", "SubID"),
				new FieldString("endID", "-ID", FieldFlags.REQUIRED),
				new FieldString("endSub", "-SubID"),
				new FieldString("comment", "Darstellung"),
				new FieldSwitch("fixed", "Fest"),
				new FieldSwitch("extended", "Erweitert")
			);
		
		// Records are ordered by topo class, then the extended flag, then start ID and sub-ID.
		addIndexList(new Index("nach ID", new String[] { "topo", "extended", "startID", "startSub" }));		
	}
	
	
	@Override public String toString()
	{
		StringBuilder txt=new StringBuilder();
		
		if(extended)
			txt.append("Extended(");
		else
			txt.append("Garmin(");
		
		txt.append(startID);
		
		// The end is shown only when it is set and differs, e.g. startID "2A", endID "2F" and name
		// "Road" give "Garmin(2A-2F) Road".
		if(!startID.equals(endID) && endID.length()!=0)
		{
			txt.append("-");
			txt.append(endID);
		}

		txt.append(") ");
		txt.append(name);
		
		return txt.toString();
	}
	
	
	public static void importDefs()
	{
		try(BufferedReader in=new BufferedReader(new FileReader("d:\\Maps\\garmin_types.txt")))
		{
			// Lines before the first section header keep topo 0.
			long topo=0;
			String line;
			
			while(null!=(line=in.readLine()))
			{
				if(line.startsWith("[RGN40"))
					topo=TopoClass.LINE;
				else
					if(line.startsWith("[RGN80"))
						topo=TopoClass.POLYGON;
					else
						if(!line.startsWith("0x"))
							continue;
					else
					{
						// An extended entry loses its first two characters, so the fixed offsets
						// below read two places further along the line.
						boolean extended=line.startsWith("0x01") && Character.isDigit(line.charAt(6));
						if(extended)
							line=line.substring(2);
						
						int pos=line.indexOf("\t");
						if(pos>=0)
						{
							GarminDef def=MapComposer.gd.create();
							def.topo.set(topo);
							def.extended=extended;
							
							// A dash before the tab marks a range: for "0x2a03-0x2a05" plus a tab,
							// the dash is at 6, div becomes 7, endID is "2A" and, with 6
							// characters up to the tab, endSub is "05". Without a dash div is the
							// tab position, so "0x2a03" alone yields startSub "03" but "0x2a"
							// yields none.
							int div=line.indexOf("-");
							if(div>=0 && div<pos)
							{
								div++;
								def.endID=line.substring(div+2, div+4).toUpperCase();
								if(pos-div>5)
									def.endSub=line.substring(div+4, div+6).toUpperCase();
							}
							else
								div=pos;
							
							def.startID=line.substring(2, 4).toUpperCase();
							if(div>5)
								def.startSub=line.substring(4, 6).toUpperCase();
							
							def.comment=line.substring(pos+1);
							def.name=def.comment;
							
							// The name is the description up to any opening bracket, e.g.
							// "Restaurant (Asian)" gives "Restaurant " with its trailing space.
							div=def.name.indexOf("(");
							if(div>=0)
								def.name=def.name.substring(0, div);
							
							def.update();
						}
					}
			}
		}
		catch(Exception e)
		{
			// A read or parse error ends the import, but records already stored remain.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Extended records never match. With a real end ID (two characters, not "00") the ID must lie
	 * between start and end inclusive, otherwise it must equal the start. The comparison is on
	 * strings, so garminID needs the same width and letter case as the stored IDs.
	 */
	public boolean contains(String garminID)
	{
		if(extended)
			return false;
		
		String start=combine(startID, startSub);
		if(endID.length()==2 && !endID.equals("00"))
		{
			String end=combine(endID, endSub);
			return start.compareTo(garminID)<=0 && end.compareTo(garminID)>=0;
		}
		else
			return start.equals(garminID);
	}
	
	
	private String combine(String type, String sub)
	{
		// Only points carry sub-IDs: start "2A" with an empty sub gives "2A00" and with sub "05"
		// gives "2A05"; lines and polygons use the bare type.
		if(topo.equals(TopoClass.POINT))
		{
			if(sub.length()==2)
				return type+sub;
			else
				return type+"00";
		}
		else
			return type;
	}
	
	
	public static GarminDef lookup(long topo, String garminID)
	{
		// Returns the first record, in table order, whose range contains garminID, or null when no
		// non-extended record of this topo class does.
		MapComposer.gd.setFilter("topo", topo);
		MapComposer.gd.addFilter("extended", false);
		GarminDef def=MapComposer.gd.goTop();
		
		while(!MapComposer.gd.eof())
		{
			if(def.contains(garminID))
				return def;

			def=MapComposer.gd.skip();
		}
		
		return null;
	}
	
}
