/*
 * Buffers the OSM elements of one layer together with its numeric type. write sends all buffered
 * items to an OSMOutputFile and commits, and the items stay buffered until clear empties them for
 * the next batch.
 */
package nop.osmc.generator.garmin;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

import nop.osm.OSMElement;
import nop.osm.OSMOutputFile;
import nop.osmc.edit.mapnik.Layer;

/**
 * One OSM layer with all resulting items for submap creation.
 */
public class GarminLayer
{
  private String	name;
  private int		type;
  private ArrayList<OSMElement> items;

  /* .................................................................. */

  GarminLayer(Layer layer)
  {
	this.name = layer.name;
	this.type = (int)layer.type.getID();
	items = new ArrayList<OSMElement>();
  }

  /**
   * Leaves name null, so toString prints it as null.
   */
  GarminLayer(int type)
  {
	this.type = type;
	items = new ArrayList<OSMElement>();
  }

  public void add(OSMElement item)
  {
	items.add(item);
  }

  public void clear()
  {
	items.clear();
  }

  public void write(OSMOutputFile out) throws XMLStreamException, InterruptedException
  {
	out.write(items);
	out.commit();
  }

  public int getType()
  {
	return type;
  }

  @Override
  public String toString()
  {
	return name + ": " + items.size();
  }
}
