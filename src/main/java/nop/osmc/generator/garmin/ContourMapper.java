/*
 * Estimates contour density per map square and writes contour files per segment. Both load a
 * DemArea from the configured demSource and run it through a ContourTracer into a
 * ContourAssembler. createDensityMap fills the Density table in MapComposer.dn once per square
 * name and then saves it. createContour writes or reuses one contour file per segment and collects
 * the file names in images. Both reset the HgtTile cache when they finish.
 */
package nop.osmc.generator.garmin;

import java.io.File;
import java.util.ArrayList;

import nop.Log;
import nop.ndsc.NDSC;
import nop.osm.OSMOutputFile;
import nop.osm.Segment;
import nop.osm.Square;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.generator.Mapper;
import nop.osmc.generator.contour.ContourAssembler;
import nop.osmc.generator.contour.ContourTracer;
import nop.osmc.generator.contour.DemArea;
import nop.osmc.generator.contour.HgtTile;

/**
 * Map stuff needed for contours.
 * 
 */
public class ContourMapper
{
  /**
   * Creates a contour density map for given region and profile
   * @param cmp
   * @param reg
   * @param p
   * @return true if map was created
   */
  public boolean createDensityMap(MapComposer cmp, Region reg, Profile p)
  {
	MapComposer.dn.clearFilter();
	ArrayList<Square> squares = reg.getSquares(p);
	int count = 0;
	
	for (Square square : squares)
	{
	  String name = square.getName();
	  count++;
	  // Squares that already have a Density record are skipped, so only new squares are traced;
	  // the clearFilter call above makes the lookup search the whole table.
	  Density den = MapComposer.dn.find("name", name);
	  if (den == null)
	  {
		cmp.setText("Analysiere Konturdichte " + count + "/" + squares.size());
		den = MapComposer.dn.create(); 
		den.name = name;
		
		try
		{
		  DemArea area = new DemArea(NDSC.config.getInt("demSource", DemArea.VIEWFINDER), square);
		  area.load();
		  ContourAssembler ca = new ContourAssembler(area);
		  ContourTracer ct = new ContourTracer(area, ca);
		  ct.calculateContours(10);
		  // The weight adds the point count plus one per five units of line length, using integer
		  // division; e.g. 200 points and length 52 add 200 + 1 + 10 = 211, which is stored as
		  // 2110 after the factor of ten below.
		  den.contours += ca.getPointCount();				
		  den.contours += 1 + ca.getLineLength() / 5;  // add line length
		} catch (Exception e)
		{
		  Log.log("counting contour points " + name, e);
		  // One failing square ends the run before NDSC.save, and the method returns false.
		  return false;
		}
		
		den.contours *= 10;
		den.update();
	  }
	}	
	NDSC.save();
	HgtTile.resetCache();
	return true;
  }

  /**
   * Creates contours for all given segments.
   * @param reg
   * @param cmp
   * @param segments
   * @param images
   * @param p
   */
  public void createContour(Region reg, MapComposer cmp, ArrayList<Segment> segments, 
	  ArrayList<String>images, Profile p)
  {
	int cnt = 1;
	for (Segment segment : segments)
	{
	  cmp.setText("Konturen f\u00fcr " + reg.name + " werden erzeugt. " + cnt + "/" + segments.size());
	  File contourFile = segment.getContourFile();
	  // A file is rebuilt when Mapper.fileInvalidKeepEmpty flags it or the profile's garminContour
	  // job is ALWAYS; otherwise the existing file name is added as it is.
	  if (Mapper.fileInvalidKeepEmpty(contourFile) 
		  || p.garminContour.equals(Profile.Job.ALWAYS))
	  {
		Mapper.logComment("Creating contour file " + contourFile.getName());
		
		try
		{
		  DemArea area = new DemArea(NDSC.config.getInt("demSource", DemArea.VIEWFINDER), segment);
		  area.load();
		  ContourAssembler ca = new ContourAssembler(area);			
		  int fileType = OSMOutputFile.getBestMode();
		  ca.open(contourFile, fileType);
		  // Region intervals are scaled by the segment level, and the int cast truncates any
		  // fraction; e.g. contMin 10 at level 2 gives a base step of 20.
		  int baseStep = (int)(reg.contMin * segment.level);
		  int mediumStep = (int)(reg.contMid * segment.level);
		  int majorStep = (int)(reg.contMaj * segment.level);

		  ca.setClassification(majorStep, mediumStep, reg.nameMid, reg.nameMin);
		  ContourTracer ct = new ContourTracer(area, ca);
		  ct.calculateContours(baseStep);			
		  ca.close();
		  images.add(contourFile.getName());
		} catch (Exception e)
		{
		  // A failed segment is logged and left out of images, and the loop continues with the
		  // next segment.
		  Log.log("creating contours " + segment.getName(), e);
		}
	  } else
	  {
		Mapper.logComment("Existing contours are current: " + contourFile.getName());
		images.add(contourFile.getName());
	  }
	  cnt++;
	}
	HgtTile.resetCache();
  }
  

}
