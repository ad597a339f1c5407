/*
 * Receives elements one at a time through process, with complete signalling the end of the input.
 */
package nop.osm.pbf;

import nop.osm.OSMElement;

public interface Sink {

	public void process(OSMElement item);
	
	public void complete();
}
