/*
 * Holds endpoint summaries of ways so they can be chained: findConnected finds a way that joins a
 * given one end to start or start to end, and retrieve removes it for merging.
 */
package nop.osmc.generator.relation;

import java.util.ArrayList;

import nop.osm.OSMWay;
import nop.osm.WayMarker;

public class PendingWay{
    ArrayList<ShortWay> ways=new ArrayList<>(20);

    public void add(ShortWay way){
	ways.add(way);
    }

    public int findConnected(ShortWay way){
	int count=ways.size();
	for(int i=0;i<count;i++){
	    // Returns the first match; ways that touch only end to end or start to start are not
	    // found.
	    if (way.last==ways.get(i).first || way.first==ways.get(i).last)
		return i;
	}
	return -1;
    }
    
    public ShortWay retrieve(int index){
	ShortWay ret=ways.get(index);
	ways.remove(index);
	return ret;
    }

    public int size(){
	return ways.size();
    }

    static class ShortWay{
	long first,last;    // way first and last nodes
	WayMarker marker;

	ShortWay(OSMWay way){
	    ArrayList<Long> nodes=way.getNodes();
	    this.first=nodes.get(0);
	    this.last=nodes.get(nodes.size()-1);
	    marker=new WayMarker(way.getMarker());
	}

	/** appends or prepends a connected way to this one */
	void mergeWith(ShortWay way){
	    boolean ok=false;
	    // In the append case, 1→5 with 5→9 becomes 1→9. In the prepend case, 1→5 with 7→1 becomes
	    // 7→5 and the other marker stays in front, so marker order follows node order.
	    if (last==way.first){
		last=way.last;
		ok=marker.mergeWith(way.marker);
	    } else {
		if (first!=way.last)
		    throw new IllegalArgumentException("way unconnected");
		first=way.first;
		ok=way.marker.mergeWith(marker);
		marker=way.marker;
	    }   
	    if (!ok){ 
		System.out.println("self-merge detected");
		System.out.println(this.toString());
		System.out.println(way.toString());
	    }
	}

	double getDistance(){
	    return marker.getDistance();
	}

	@Override
	public String toString(){
	    return "ShortWay from "+first+" to "+last+" "+marker;
	}

    }
}
