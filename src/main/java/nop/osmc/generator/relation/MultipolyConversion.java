/*
 * Collects the conversion rules flagged forWay by walking MapComposer.co from goTop to eof,
 * prepares each one, adds RegionMapper's virtual conversions, and then applies that ordered list
 * to elements.
 */
package nop.osmc.generator.relation;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

import nop.osm.DataFile;
import nop.osm.OSMElement;
import nop.osmc.MapComposer;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.generator.RegionMapper;

public class MultipolyConversion{ 
    ArrayList<Conversion> wayRules=new ArrayList<>();

    public MultipolyConversion(){
	MapComposer.co.clearFilter();
	Conversion search=MapComposer.co.goTop();
	while(!MapComposer.co.eof()){
	    if (search.forWay){
		search.prepare(null);
		wayRules.add(search);
	    }
	    search=MapComposer.co.skip();
	}


	// add virtual conversions
	RegionMapper.addVirtualConversions(wayRules);
    }


    public boolean processConversions(OSMElement item, DataFile data) throws XMLStreamException{
	// execute the conversion rules
	for(Conversion search:wayRules){
	    if (!search.matches(item,null)) continue;

	    // A false action result aborts the pass and is returned to the caller; a matching rule
	    // marked last ends the pass with true.
	    if (!search.executeActions(data,null,null,null,item))
		return false;         // abort requested

	    if (search.last) break;       // last rule reached
	}
	return true;
    }



}
