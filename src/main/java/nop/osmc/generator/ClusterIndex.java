package nop.osmc.generator;

import java.io.IOException;
import java.util.HashMap;

import nop.Log;
import nop.ndsc.view.Condition;
import nop.osm.OSMNode;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.edit.convert.Conversion;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.edit.convert.MatchRule;

/**
 * Index supporting point clustering detection.
 * 
 * For every clustered tag/value pair, the points are counted in three raster 
 * structures. While processing a region, the information is kept in
 * memory and also stored in files. The files are only read
 * if a map is re-generated for which data did not change.
 */
public class ClusterIndex
{

	Region reg;
	HashMap<String,ClusteredTagIndex> clusters;
	
	/**
	 * Builds one index per distinct tag/value of rules above CLUSTERED that apply to nodes. Rules
	 * for ways are only logged. The shared cr filter is replaced as a side effect.
	 */
	public ClusterIndex(Profile p,Region reg)
	{
		this.reg=reg;
		clusters=new HashMap<String,ClusteredTagIndex>();
		MapComposer.cr.clearFilter();
		MapComposer.cr.addFilter("condition",Condition.GREATER,MatchRule.Type.CLUSTERED);
		ConvertRule conv=MapComposer.cr.goTop();
		while (!MapComposer.cr.eof())
		{
			Conversion c=(Conversion)conv.conversion.getRecord();
			if (c!=null)
			{
				if (c.forWay) 
					Log.error("Cluster condition only valid for points, not ways: "+c.name);
				else if (c.forNode)
				{
					String key=conv.tag+"_"+conv.value;
					if (!clusters.containsKey(key))
						clusters.put(key,new ClusteredTagIndex(conv.tag,conv.value));
				}
			}
			conv=MapComposer.cr.skip();
		}
	}

	boolean isEmpty()
	{
		return clusters.isEmpty();
	}
	
	public void processNode(OSMNode item)
	{
		for (ClusteredTagIndex entry:clusters.values())
		{
			if (!item.tagEquals(entry.tag,entry.value)) continue;
			// Offsets are taken from the region's minimum corner, so cells of points inside the
			// region are non-negative.
			double lon=item.getLon()-reg.lonMin;
			double lat=item.getLat()-reg.latMin;
			entry.processNode(lon,lat);		
		}		

	}

	public void complete() throws IOException
	{
		for (ClusteredTagIndex entry:clusters.values())
			entry.complete(reg.getClusterIndex());
	}

	public void load() throws IOException
	{
		for (ClusteredTagIndex entry:clusters.values())
			entry.restore(reg.getClusterIndex());
	}
	
	public ClusteredTagIndex getClusterCondition(String tag,String value)
	{
		String key=tag+"_"+value;
		return clusters.get(key);
	}
	
	public boolean isClustered(ClusteredTagIndex cluster,OSMNode item)
	{
		// The same offset as in processNode, or the raster keys would not match.
		double lon=item.getLon()-reg.lonMin;
		double lat=item.getLat()-reg.latMin;
		return cluster.isClustered(lon,lat);
	}
}
