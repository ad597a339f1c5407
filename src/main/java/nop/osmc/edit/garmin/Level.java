/*
 * Record pairing a level number with a required zoom value and a comment, indexed by level;
 * toString gives, e.g., "Level 2".
 */
package nop.osmc.edit.garmin;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;

public class Level extends Record
{
	public long level;
	public long zoom;
	public String comment;
	

	public void define() throws NoSuchFieldException, IllegalAccessException
	{
		addFieldList(
				new FieldLong("level", "Level"), 
				new FieldLong("zoom", "Zoom", FieldFlags.REQUIRED), 
				new FieldString("comment", "Kommentar")
			);
		
		addIndexList(new Index("nach Level", "level"));
	}
	
	
	@Override public String toString()
	{
		return "Level "+level;
	}
}
