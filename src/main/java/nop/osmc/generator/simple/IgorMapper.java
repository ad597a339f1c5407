/*
 * Prepares OSM data for a Maperitive project folder taken from the profile; init must succeed
 * before export so that targetDir is set. exportImages walks the image names and prints a
 * load-source command for each target. It re-exports when the target is missing, is older than its
 * source, or the profile asks for an export every time. exportData merges a data file with its
 * matching relations file.
 */
package nop.osmc.generator.simple;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import nop.Log;
import nop.osm.OSMOutputFile;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;

public class IgorMapper
  {
  protected File 
    targetDir;
  
  /**
   * setup target directory
   */
  boolean init (Profile profile)
    {
    this.targetDir = new File (profile.kosmosProject);
    if (!this.targetDir.exists())
      {
      Log.error ("Maperitive project folder not found: " + profile.kosmosProject);
      return false;
      }
   
    return true;
    }
  
  
  protected boolean exportImages (MapComposer cmp,
      ArrayList<String> images, PrintWriter sout, Profile profile)
    {
    boolean ok = true;
    // The loop stops after the first failed export, and a missing source returns false at once.
    for (int i = 0; i < images.size() && ok; i++)
      {
      String image = images.get (i);
      File src = Dir.getDataFile (image);
      
      if (!src.exists())
        {
        Log.error ("Data file not found: " + src.getPath());
        return false;
        }
      // target data file in the project directory
      File dst = new File (targetDir, image);

      // The command is printed whether or not the data is re-exported.
      if (sout != null)
        {
        sout.print ("load-source ");
        sout.println (dst.getPath());
        }
      
      if (!dst.exists() || profile.kosmosData.equals (Profile.Job.ALWAYS) || src.lastModified() > dst.lastModified())
        {
        cmp.setText ("Daten werden für Maperitive aufbereitet " + image);
        ok = exportData (src, dst);
        }
      }
    
    return ok;
    }
  

  protected boolean exportData (File src, File dst)
    {
    try
      {
      // The relations file is named by replacing "_data", so "alps_data.osm" is merged with
      // "alps_relations.osm".
      File polySrc = new File (src.getPath().replace ("_data", "_relations"));
      OSMOutputFile out = new OSMOutputFile (dst, 0);
      out.merge (src);
      out.merge (polySrc);
      out.close ();

      return true;
      }
    catch (Exception ex)
      {
      // Any failure while merging is logged and reported as false.
      Log.log ("meriging data files to " + dst.getPath(), ex);
      return false;
      }
    }
  }
