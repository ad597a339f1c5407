/*
 * Download job that parses a server's HTML directory listing. Subdirectory links are added to the
 * shared urls list, and for each .pbf file the matching PlanetFile record is renamed and its size
 * refreshed from the listing. The downloaded page is deleted after parsing.
 */
package nop.osmc.edit;

import java.io.File;
import java.util.ArrayList;

import nop.html.HTMLReader;
import nop.net.DefaultDownloadJob;
import nop.osmc.MapComposer;

/**
 * Read download HTML directories to determine sizes and planetfiles available
 * on regional download servers.
 */
public class PlanetListerJob extends DefaultDownloadJob {
	ArrayList<String> urls;

	public PlanetListerJob(String url, ArrayList<String> urls) {
		super(url);
		this.urls = urls;
	}

	public boolean isBinary() {
		return false;
	}

	public void processResult() {
	}

	public boolean checkResult(File result) {
		if (result.exists()) {
			HTMLReader in = new HTMLReader(result);
			in.findTag("table");
			// The first link in the table is the parent directory and is skipped.
			in.findTag("a");	// skip Parent link
			while (in.findTag("a")) {
				String ref = in.getAttribute("href");
				if (ref.startsWith("http:")) {
					break; // external link after the file list
				}
				if (ref.endsWith("/")) {
					urls.add(url + ref);
				} else if (ref.endsWith(".pbf")) {
					// The stored record is looked up by this directory's url plus the file name
					// without ".pbf".
					String download = url + ref.replace(".pbf", "");
					PlanetFile planet = MapComposer.pf.find("url", download);
					if (planet == null) {
						System.out.println("Skipped unknown planetfile " + ref);
						continue;
					}
					planet.lock();
					planet.name = ref.replace(".pbf", "");
					// The size is read as the text after the second right-aligned cell following
					// the link.
					in.findTag("td align=\"right\"");
					in.findTag("td align=\"right\"");
					String size = in.getNextText();
					// Sizes are stored in kilobytes: "1.5G" gives 1.5*1024*1024 = 1572864, "300M"
					// gives 307200 and "K" values are kept as they are. Any other suffix leaves
					// the old size.
					if (size.endsWith("G")) {
						planet.size = (long) (Float.parseFloat(
								size.substring(0, size.length() - 1)) * 1024 * 1024);
					} else if (size.endsWith("M")) {
						planet.size = (long) (Float.parseFloat(
								size.substring(0, size.length() - 1)) * 1024);
					} else if (size.endsWith("K")) {
						planet.size = (long) Float.parseFloat(
								size.substring(0, size.length() - 1)); 
					}
					planet.update();
				}
			}
			in.close();
			result.delete();
			return true;
		} else {
			return false;
		}
	}
}
