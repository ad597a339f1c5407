package nop.osmc.generator.garmin;

import nop.net.DefaultDownloadJob;
import nop.osmc.Dir;

/**
 * Download job to obtain the sea.zip file
 */
public class SeaDownloadJob extends DefaultDownloadJob
{
  public static final String SEA_URL = "https://maps.example/download/sea.zip";
  /**
   * Create job
   */
  public SeaDownloadJob() 
  {
    // The seaUrl config entry overrides the default URL.
    super(nop.ndsc.NDSC.config.get("seaUrl", SEA_URL), true);
    file = Dir.getInputFile("sea.zip");
    downloadName = file.getName();
    downloadSize = 280000;
  }
  
  @Override
  public void processResult()
  {
	// A file under 1000 bytes is treated as holding no data.
	if (file.exists() && file.length() < 1000)
	  file.delete(); // no data, do not show it to anybody
  }
  
  @Override
  public void cleanup()
  {
    // nop    
  }

  @Override
  public boolean isBinary()
  {
    return true;
  }

}
