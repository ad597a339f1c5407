/*
 * Callback with a success path that carries the decoded element list and a failure path with no
 * data.
 */
package nop.osm.pbf;

import java.util.List;

import nop.osm.OSMElement;

public interface PbfBlobDecoderListener {
    
    public void complete(List<OSMElement> decodedEntities);
    
    public void error();
}
