/*
 * Record type for the contour density table: one row per sector name holding a point weight, with
 * both fields read-only in the editor and indexed by name.
 */
package nop.osmc.generator.garmin;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;

/**
 * Contourline density for one sector
 */
public class Density extends Record
{
  public String name;   // sector
  public long   contours; // point weight
  /**
   * Define fields
   */
  @Override public void define() throws NoSuchFieldException,
	  IllegalAccessException
  {
    this.addFieldList(new FieldBase[]
            {
              new FieldString( "name",      "Sektor", FieldFlags.NO_EDIT),
              new FieldLong  ( "contours",   "Dichte", FieldFlags.NO_EDIT)
            });      
    
    // The name index serves the find by name that decides whether a square still needs measuring.
    this.addIndexList(new Index[]
            {
              new Index("nach Sektor", "name")
            });
  }
  /**
   * Get name
   */
  @Override public String toString()
  {
    return "Sektor " +  name + ": " + contours;
  }
}
