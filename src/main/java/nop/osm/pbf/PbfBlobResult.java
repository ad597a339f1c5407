/*
 * Holds the outcome of decoding one blob: both store methods set complete, but only
 * storeSuccessResult sets success and entities, so entities stays null after a failure. Both flags
 * start false, so isSuccess means nothing until isComplete is true.
 */
package nop.osm.pbf;

import java.util.List;

import nop.osm.OSMElement;

public class PbfBlobResult {
    
    private List<OSMElement> entities;
    private boolean complete;
    private boolean success;
    
    public PbfBlobResult() {
    	complete = false;
        success = false;
    }
    
    public void storeSuccessResult(List<OSMElement> decodedEntities) {
        this.entities = decodedEntities;
        complete = true;
        success = true;
    }
    
    public void storeFailureResult() {
        complete = true;
        success = false;
    }

    public boolean isComplete() {
        return complete;
    }
    
    public boolean isSuccess() {
        return success;
    }

    public List<OSMElement> getEntities() {
        return entities;
    }
}
