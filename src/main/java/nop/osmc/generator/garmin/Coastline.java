package nop.osmc.generator.garmin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.osm.OSMElement;
import nop.osm.OSMInputChannel;
import nop.osm.OSMInputFile;
import nop.osm.OSMOutputFile;
import nop.osm.OSMWay;
import nop.osmc.edit.Profile;
import nop.osmc.generator.IDGenerator;

/** 
	Extracts coastlines from an input file.
*/
public class Coastline
{
  /**
   * Maps each node id used by a coastline way to its new id. EMPTY means the way needs the node
   * but it has not been copied yet.
   */
  HashMap<Long, Long>	nodeLookup;
  ArrayList<OSMWay>		ways;
  /**
   * Marks a needed node whose new id is still unknown.
   */
  private static final Long	EMPTY = -1L;
  /* .................................................................. */

  /** Checks, if the coastlines.osm file 
   * shall be copied from the input file again.
   * @returns true if newly generated
   */
  public boolean extract(File ptiOsmFile, File coastFile, Profile p)
  {
	Log.log(2, "Reusing existing coastline");
  	return false;
  }

  /**
   * Extract coastline nodes from raw input.
   * @param ptiOsmFile
   * @param coastlineFile
   * @throws XMLStreamException
   * @throws IOException
   */
  private void extractNodes(File ptiOsmFile, File coastlineFile)
	throws XMLStreamException, IOException
  {
	OSMInputFile in = new OSMInputFile(ptiOsmFile);
	OSMOutputFile out = new OSMOutputFile(coastlineFile, 0, "0.5");

	OSMElement item;
	boolean running = true;
	while ((item = in.getNext()) != null && running)
	{
	  switch (item.getType())
	  {
	  // Only nodes marked by extractWays or extractWaysBinary are copied, so one of them must run
	  // first.
	  case 0: // node
		Long id = item.getId();
		if (nodeLookup.get(id) != null)
		{
		  long newID = IDGenerator.get().next();
		  item.replaceId(newID);
		  item.clearTags();
		  item.setVersion(1);
		  out.write(item);
		  out.commit();
		  // Replaces the EMPTY marker, so the way loop below writes the new node ids.
		  nodeLookup.put(id, newID);
		}
		break;
	  // The scan stops here because it relies on all nodes coming before the first way.
	  case 1: // way: all nodes have been read
		running = false;
		break;
	  default:
	  }
	}
	in.close();

	for (OSMWay way : ways)
	{
	  way.setTag("natural", "coastline");
	  way.setVersion(1);
	  ArrayList<Long> oldNodes = way.getNodes();
	  ArrayList<Long> nodes = new ArrayList<Long>(oldNodes.size());
	  for (Long oldID : oldNodes)
		nodes.add(nodeLookup.get(oldID));
	  way.setNodes(nodes);
	  out.write(way);
	  out.commit();
	}

	out.close();
  }
  /*
   * Completely loads the OSM file and collects all coastline ways. Additionally
   * marks their nodes in the node lookup.
   */
  private void extractWaysBinary(File ptiOsmFile) throws IOException, XMLStreamException
  {
	OSMInputFile in = new OSMInputFile(ptiOsmFile);
	OSMElement item;
	boolean running = true;
	while (running && null != (item = in.getNext()))
	  switch (item.getType())
	  {
	  case 1: // way
		// Tags are dropped here and only natural=coastline is set again when the way is written.
		if ("coastline".equals(item.getTag("natural")))
		{
		  OSMWay way = (OSMWay) item;
		  way.clearTags();
		  ways.add(way);
		  for (Long nodeID : way.getNodes())
		  {
			if (nodeLookup.get(nodeID) == null)
			  nodeLookup.put(nodeID, EMPTY);
		  }
		}
		break;
	  // Ways come before relations, so nothing more is needed from here on.
	  case 2: // relation
		running = false;
	  default:
	  }
	in.close();
  }

  /*
   * Scans the way tags and remembers the position of the current way. Each
   * coastline way is then re-read fully.
   */
  private void extractWays(File ptiOsmFile) throws IOException
  {
	final OSMInputChannel.TagLocation tagLoc = new OSMInputChannel.TagLocation();
	long lastWayPos = 0L;
	OSMInputChannel in = new OSMInputChannel(ptiOsmFile);
	// Starts the scan at the ways and skips the node section.
	lastWayPos = in.findWays();

	for (;;)
	{
	  String tag = in.readTag(tagLoc);

	  // Remembers where the current way starts. Its nd refs come before its tags, so the start is
	  // known once the coastline tag is found.
	  if (tag.startsWith("way"))
		lastWayPos = tagLoc.position;
	  else if (tag.startsWith("tag") 
		  && tag.contains("v=\"coastline\"")
		  && tag.contains("k=\"natural\""))
	  {
		// readWay moves the channel. Resuming just after the matched tag keeps it from being
		// matched again.
		readWay(in, lastWayPos);
		in.startPosition(tagLoc.position + 20);
	  } else if (tag.startsWith("relation") || tag.startsWith("/osm"))
	  {
		in.close();
		return;
	  }
	}
  }

  /**
   * Reads the way again from its start tag, gives it a new id and marks its nodes in nodeLookup.
   */
  private void readWay(OSMInputChannel in, long start) throws IOException
  {
	OSMWay way = new OSMWay();
	OSMInputChannel.TagLocation tagLoc = new OSMInputChannel.TagLocation();

	in.startPosition(start);
	in.readTag(tagLoc); /* skip way tag */

	way.setId(IDGenerator.get().next());

	// Collects refs until the first element that is neither nd nor /nd, which is normally the
	// first tag.
	for (String tag = in.readTag(tagLoc); tag.startsWith("nd") || tag.startsWith("/nd"); // xml
																						 // splits
																						 // nd
																						 // tags...
		tag = in.readTag(tagLoc))
	{
	  if (tag.startsWith("/nd"))
		continue;
	  // The 5 skips the text ref=", so for nd ref="42" the substring is 42.
	  int pos = tag.indexOf("ref=\"");
	  int end = tag.indexOf("\"", pos + 5);
	  long ref = Long.parseLong(tag.substring(pos + 5, end));
	  way.addNodeRef(ref);
	  if (nodeLookup.get(ref) == null)
	  {
		nodeLookup.put(ref, EMPTY);
	  }
	}
	ways.add(way);
  }
}
