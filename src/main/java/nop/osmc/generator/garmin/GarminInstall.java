/*
 * Detects whether the MapSource families registry key exists in its Wow6432Node or plain location,
 * and uses that result to build, import or delete a profile's map family entries. The result is
 * cached in the singleton's status, so mapsourceInstalled must run before getRegKey can pick the
 * right path. The class also probes whether MapSource holds the TYP file and empties the MapSource
 * and BaseCamp tile caches.
 */
package nop.osmc.generator.garmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

import nop.Exec;
import nop.Log;
import nop.ndsc.NDSC;
import nop.osmc.Dir;
import nop.osmc.edit.Profile;
import nop.osmc.generator.Mapper;

/**
 * Checks Garmin installation (Basecamp or Mapsource) in the registry. 
 */
public class GarminInstall
{
	public static final int UNCHECKED = 0;
	public static final int NOT_INSTALLED = 1;
	public static final int GARMIN_32 = 2;
	public static final int GARMIN_64 = 3;
	/**
	 * Stays UNCHECKED until mapsourceInstalled runs the registry queries; after that the cached
	 * result is reused.
	 */
	private int status = UNCHECKED;
	private static GarminInstall instance;

	private GarminInstall()
	{
	  // nop
	}
	
	public static GarminInstall getInstance()
	{
	  if (instance == null)
		instance = new GarminInstall();
	  return instance;
	}
	
	/** Tests registry key.
	 * @return true, if one Garmin installation entry is valid. */
	public boolean mapsourceInstalled()
	{
	  if (status == UNCHECKED)
	  {
		if (checkRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Garmin\\MapSource\\Families\\"))
		  status = GARMIN_64;
		else if (checkRegistry("HKEY_LOCAL_MACHINE\\SOFTWARE\\Garmin\\MapSource\\Families\\"))
		  status = GARMIN_32;
		else
		  status = NOT_INSTALLED;
	  }
	  // GARMIN_32 and GARMIN_64 are the only values above NOT_INSTALLED, so either key location
	  // counts as installed.
	  return status > NOT_INSTALLED;
	}
	
	private boolean checkRegistry(String key)
	{
	  // A zero exit code from reg query means the key exists.
	  return Exec.exec(new String[]{"reg", "query", key}, true) == 0;
	}

	/** Get registry key of the map for the given profile. */
	public String getRegKey(Profile p)
	{
	  StringBuilder key = new StringBuilder("HKEY_LOCAL_MACHINE\\SOFTWARE\\");
	  if (status == GARMIN_64)
			key.append("Wow6432Node\\");
	  key.append("Garmin\\MapSource\\Families\\");
	  key.append(p.familyName);
	  return key.toString();
	}
	
	/**
	 * Tests, if MapSource is running.
	 * 
	 * @return false when locks are found.
	 */
	public boolean checkMapsource(Profile p)
	{
	  Log.log(2, "Testing Mapsource");
	  File typFile = Dir.getGarminFile(p.getTypImage() + ".typ");
	  File testFile = Dir.getGarminFile(p.getTypImage() + ".test");
	  boolean present;
	  // The rename works as a lock probe: if typFile still exists afterwards, the rename failed
	  // and MapSource is taken to hold the file. The second rename restores the original name.
	  typFile.renameTo(testFile);
	  present = typFile.exists();
	  testFile.renameTo(typFile);
	  if (present)
	  {
		JOptionPane.showMessageDialog(null, "MapSource mu\ufffd zum Generieren geschlossen sein.");
	  }
	  return !present;
	}

	public void uninstallMapSource(Profile p)
	{
	  if (!mapsourceInstalled())
		return;
	  Log.log(2, "Removing MapSource registry values");
	  String[] cmd = { 
		  "reg", "delete", "\"" + getRegKey(p) + "\"", "/f"
	  };
	  Mapper.execute("Registry remove", cmd, false);
	}

	public void installMapSource(Profile p)
	{
	  if (!mapsourceInstalled())
	  {
		Log.error("No basecamp installation found in registry!");
		return;
	  }
	  Log.log(2, "Generate Mapsource registry file");

	  try
	  {
		File regFile = Dir.getDataFile(p.getTypImage() + ".reg");
		PrintWriter out = new PrintWriter(new FileOutputStream(regFile));

		String key = getRegKey(p);
		String dir = Dir.getGarminFile("").getPath();

		out.println("Windows Registry Editor Version 5.00");
		out.println();

		out.print("[");
		out.print(key);
		out.println("]");
		out.print("\"ID\"=hex:");
		// The family ID is written as two hex bytes, low byte first; e.g. familyId 1234 gives 1234
		// % 256 = 210 and 1234 / 256 = 4, written as hex:d2,4.
		out.print(Integer.toString((int)p.familyId % 256, 16));
		out.print(",");
		out.println(Integer.toString((int)p.familyId / 256, 16));
		printTyp(out, dir, p);

		out.println();
		// The product subkey under the family key holds the tdb, img and typ paths, all built from
		// the Garmin directory.
		out.print("[");
		out.print(key);
		out.print("\\");
		out.print(p.productCode);
		out.println("]");
		out.print("\"Tdb\"=\"");
		printDir(out, dir);
		// The Java literal is two backslashes, which a .reg string value reads as one path
		// separator.
		out.print("\\\\");
		out.print(p.getTypImage());
		out.println(".tdb\"");
		out.print("\"Bmap\"=\"");
		printDir(out, dir);
		out.print("\\\\");
		out.print(p.getTypImage());
		out.println(".img\"");
		out.print("\"Loc\"=\"");
		printDir(out, dir);
		out.println("\\\\\"");
		printTyp(out, dir, p);

		out.close();

		Log.log(2, "Installing values to registry");
		String cmd[] = { 
			"reg", "import", regFile.getPath() 
		};
		if (!Mapper.execute("Registry install", cmd, true))
		{
		  Log.error("Unter Windows 10 fehlen vermutlich Administrator Rechte. " + regFile.getPath() + " von Hand starten.");
		}
	  } catch (Exception e)
	  {
		Log.log("writing registry file", e);
	  }
	}
	/**
	 * Deletes all tiles from the MapSource and BaseCamp tile caches.
	 */
	public void killTileCache()
	{
	  boolean cacheFound = clearFolder("APPDATA", "GARMIN\\MapSource\\TileCache");
	  // The clearFolder call comes first in the expression so it always runs, even when the
	  // MapSource cache was already found.
	  cacheFound = clearFolder("LOCALAPPDATA", "Garmin\\BaseCamp\\TileCache") || cacheFound;
	  if (!cacheFound)
		Log.error("Mapsource/Bascamp tile cache not found.");
	}
	
	private boolean clearFolder(String environment, String entry)
	{
	  String appData = System.getenv(environment);
	  if (appData != null) 
	  {
		File cacheDir = new File(appData, entry);
		if (cacheDir.exists())
		{
		  File[] tiles = cacheDir.listFiles();
		  for (int i = 0; i < tiles.length; i++)
			tiles[i].delete();
		  return true;
		}
	  } else
		Log.error(environment + " not defined.");
	  return false;
	}
	
	private void printTyp(PrintWriter out, String dir, Profile p)
	{
	  out.print("\"Typ\"=\"");
	  String externalTyp = NDSC.config.get("typPath", "");
	  // A typPath shorter than 3 characters, including the empty default, selects the TYP file
	  // next to the map images.
	  if (externalTyp.length() < 3)
	  {
		printDir(out, dir);
		out.print("\\\\");
		out.print(p.getTypImage());
		out.println(".typ\"");
	  } else
	  {
		out.print(externalTyp.replace("\\", "\\\\"));
		out.println("\"");
	  }
	}

	private void printDir(PrintWriter out, String dir)
	{
	  // Backslashes are doubled because .reg string values use the backslash as an escape; e.g.
	  // C:\Maps is written as C:\\Maps.
	  for (int i = 0; i < dir.length(); i++)
	  {
		char c = dir.charAt(i);
		if (c == '\\')
		  out.print("\\\\");
		else
		  out.print(c);
	  }
	}

}
