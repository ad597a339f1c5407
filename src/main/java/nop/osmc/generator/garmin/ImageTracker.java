/*
 * Polls for the numbered .img files in order, from 1 up to the size of images, and posts progress
 * text to the MapComposer after each one appears, until all are found or stop is called.
 */
package nop.osmc.generator.garmin;

import java.io.File;
import java.util.ArrayList;

import nop.NopUtil;
import nop.osmc.Dir;
import nop.osmc.MapComposer;

/**
 * Tracks status of image generation. Runs in own thread.
 */
public class ImageTracker implements Runnable
{
  private volatile boolean	running;
  private ArrayList<String> images;
  private String	prefix;
  private MapComposer cmp;
  
  /* .................................................................. */

  public ImageTracker(ArrayList<String> images, String prefix, MapComposer cmp)
  {
	this.images = images;
	this.prefix = prefix;
	this.cmp = cmp;
	running = true;
  }
  
  /**
   * Keep track of file generation.
   */
  @Override
  public void run()
  {
	int i = 0;
	while (running && i < images.size())
	{
	  File file = Dir.getGarminFile(prefix + NopUtil.formatInt(i+1, 4) + ".img");
	  // Waits in 500 ms steps; stop does not notify, so the thread ends at most one wait after
	  // running turns false.
	  while (running && !file.exists())
	  {
		synchronized(this)
		{
		  try
		  {
			wait(500);
		  } catch (InterruptedException e)
		  {
			// nop
		  }
		}
	  }
	  i++;
	  if (running)
		cmp.setText("Garmin Karte wird zusammengestellt. (" + i + "/" + images.size() + ")");
	}
  }
  
  public void stop()
  {
	running = false;
  }

}
