/*
 * Tracks the bounding box of the nodes of a relation's member ways, then writes one icon node at
 * the box centre, tagged from a map rule and with the relation's name. Callers register ways first
 * and call create last; TagHolder keeps a copy of the relation tags for naming and reporting.
 */
package nop.osmc.generator.relation;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nop.osm.DataFile;
import nop.osm.NodeLocation;
import nop.osm.OSMElement;
import nop.osm.OSMNode;
import nop.osm.OSMRelation;
import nop.osm.OSMWay;
import nop.osm.nodeindex.NodeIndex;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.generator.Reporter;

public class PendingAreaIcon{ 

    private long ruleID;
    private TagHolder tagHolder;
    private double minLat,minLon,maxLat,maxLon;

    public PendingAreaIcon(long ruleID, OSMRelation relation){
	this.ruleID=ruleID;
	tagHolder=new TagHolder(relation);
	// These sentinels lie outside any latitude or longitude range, so the first registered
	// location replaces them.
	minLat=10000;
	minLon=10000;
	maxLat=-10000;
	maxLon=-10000;
    }

    public void register(OSMWay way, NodeIndex cache){
	for(Long node:way.getNodes()){
	    NodeLocation loc=cache.getNode(node);
	    if (loc!=null){
		minLat=Math.min(minLat,loc.getLat());
		minLon=Math.min(minLon,loc.getLon());
		maxLat=Math.max(maxLat,loc.getLat());
		maxLon=Math.max(maxLon,loc.getLon());
	    }
	}
    }

    public void create(DataFile data, Reporter reporter) throws XMLStreamException{
	// no node location was registered
	if (minLat>=1000)
	    return;
	// The icon sits at the box centre: for example, locations (10,20) and (12,24) give an icon at
	// (11,22).
	OSMNode icon=new OSMNode((minLat+maxLat)/2,(minLon+maxLon)/2);
	MapRule mr=MapComposer.tblMapRule.getAccessView().gotoID(ruleID);
	icon.setTag(mr.tag,mr.value);
	String name = tagHolder.getTag("name");
	if (name!=null)
	    icon.setTag("name",name);
	icon.setTag("render_layer",Long.toString(mr.layer.getID()));
	data.write(icon);
	reporter.process(icon,tagHolder,mr);
    }

    /**
     * Holds only the copied tags; its write does nothing.
     */
    class TagHolder extends OSMElement{
	public TagHolder(OSMElement src){
	    copyTags(src);
	}

	@Override
	public void write(XMLStreamWriter writer) // dummy
	throws XMLStreamException{ }

    }
}
