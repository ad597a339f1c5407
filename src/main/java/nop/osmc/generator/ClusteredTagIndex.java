/*
 * Detects clusters of points carrying one tag/value pair by counting them in 50 m raster cells. It
 * counts in a regular grid and in two grids shifted half a cell along x or along y, so two nearby
 * points split by a cell edge in one grid can still share a cell in another. Either processNode
 * for every point followed by complete, or restore, must run before isClustered. complete writes
 * the cells holding two or more points to files and drops the counts.
 */
package nop.osmc.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import nop.Log;

public class ClusteredTagIndex
{
	/* Conversion factor from degrees to meters */
	static final double TO_METERS=122286.0;

	/* Size for test raster in meters */
	static final double CLUSTER_SIZE=50;
	/**
	 * Half a cell, 25 m; the shifted grids move cell edges by this much.
	 */
	static final double SHIFT_DISTANCE=CLUSTER_SIZE/2;
	
	String value;
	String tag;	
	HashMap<Long,LocationCounter> locationCount;
	HashMap<Long,LocationCounter> shiftedCount1;
	HashMap<Long,LocationCounter> shiftedCount2;

	/**
	 * Cluster cell keys, filled by complete or restore; null until then.
	 */
	HashSet<Long> locationIndex;
	HashSet<Long> shiftedIndex1;
	HashSet<Long> shiftedIndex2;

	public ClusteredTagIndex(String tag,String value)
	{
		this.tag=tag;
		this.value=value;
		locationCount=new HashMap<Long,LocationCounter>();
		shiftedCount1=new HashMap<Long,LocationCounter>();
		shiftedCount2=new HashMap<Long,LocationCounter>();
	}
	
	public void processNode(double lon, double lat)
	{
		// E.g. offsets of 48.9 m and 55 m (lon 0.0004 and 0.00045 degrees) fall in x cells 0 and 1
		// here, but the x-shifted grid gives (48.9+25)/50=1.48 and (55+25)/50=1.6, both cell 1.
		long x=(int)(lon*TO_METERS/CLUSTER_SIZE);
		long y=(int)(lat*TO_METERS/CLUSTER_SIZE);
		// createKey only keeps cells apart while y is below 1000000, so larger values are
		// reported.
		if (y>1000000) Log.error("y too large "+y);
		countLocation(x,y,locationCount);
		
		x=(int)((lon*TO_METERS+SHIFT_DISTANCE)/CLUSTER_SIZE);
		y=(int)(lat*TO_METERS/CLUSTER_SIZE);
		countLocation(x,y,shiftedCount1);
		x=(int)(lon*TO_METERS/CLUSTER_SIZE);
		y=(int)((lat*TO_METERS+SHIFT_DISTANCE)/CLUSTER_SIZE);
		countLocation(x,y,shiftedCount2);
	}

	private void countLocation(long x,long y,HashMap<Long,LocationCounter> countMap)
	{
		Long key=createKey(x,y);
		LocationCounter counter=countMap.get(key);
		// A new counter starts at 1, so the first point in a cell is counted when the counter is
		// created.
		if (counter==null)
			countMap.put(key,new LocationCounter());
		else
			counter.increment();
	}

	private Long createKey(long x,long y)
	{
		// E.g. x=2, y=5 gives 2000005.
		return x*1000000+y;
	}
	
	public void complete(String path) throws IOException
	{
		locationIndex=save(path+tag+"_"+value+"_regular",locationCount);
		shiftedIndex1=save(path+tag+"_"+value+"_shifted1",shiftedCount1);
		shiftedIndex2=save(path+tag+"_"+value+"_shifted2",shiftedCount2);
		locationCount=null;
		shiftedCount1=null;
		shiftedCount2=null;
	}

	private HashSet<Long> save(String path,HashMap<Long,LocationCounter> counter) throws IOException
	{
		File file=new File(path+".lhl");
		FileOutputStream os=new FileOutputStream(file);
		FileChannel ch=os.getChannel();
		HashSet<Long> index=new HashSet<Long>();
		for (Map.Entry<Long,LocationCounter> entry:counter.entrySet())
			if (entry.getValue().isCluster()) index.add(entry.getKey());
		int size=index.size();
		// Each key is written as an eight-byte big-endian long, so the file holds only the cluster
		// keys with no header.
		ByteBuffer ioBuffer=ByteBuffer.allocate(size*8);
		for (Long hash:index)
			ioBuffer.putLong(hash);
		// flip sets the limit to the bytes just put, so write sends exactly those.
		ioBuffer.flip();
		ch.write(ioBuffer);
		ch.close();
		return index;
	}

	public void restore(String path) throws IOException
	{
		locationIndex=load(path+tag+"_"+value+"_regular");
		shiftedIndex1=load(path+tag+"_"+value+"_shifted1");
		shiftedIndex2=load(path+tag+"_"+value+"_shifted2");
	}
	
	private HashSet<Long> load(String path) throws IOException
	{
		File file=new File(path+".lhl");
		FileInputStream in=new FileInputStream(file);
		FileChannel ch=in.getChannel();
		ByteBuffer ioBuffer=ByteBuffer.allocate((int)file.length());
		ch.read(ioBuffer);
		ioBuffer.flip();
		HashSet<Long> index=new HashSet<Long>((int)file.length());
		// The entry count follows from the file length, eight bytes per key as save wrote them.
		int max=(int)(file.length()/8);
		for (int i=0; i<max; i++) 
			index.add(ioBuffer.getLong());
		ch.close();
		return index;
	}

	public boolean isClustered(double lon, double lat)
	{
		long x=(int)(lon*TO_METERS/CLUSTER_SIZE);
		long y=(int)(lat*TO_METERS/CLUSTER_SIZE);
		Long key=createKey(x,y);
		if (locationIndex.contains(key)) return true;
		x=(int)((lon*TO_METERS+SHIFT_DISTANCE)/CLUSTER_SIZE);
		y=(int)(lat*TO_METERS/CLUSTER_SIZE);
		key=createKey(x,y);
		if (shiftedIndex1.contains(key)) return true;
		x=(int)(lon*TO_METERS/CLUSTER_SIZE);
		y=(int)((lat*TO_METERS+SHIFT_DISTANCE)/CLUSTER_SIZE);
		key=createKey(x,y);
		return shiftedIndex2.contains(key);
	}

	/**
	 * Class implementing the frequency count for candidate search.
	 * Only counters with a count >= 2 represent cluster candidates 
	 */
	static class LocationCounter
	{
		int count=1;

		public LocationCounter()
		{
		}
		public void increment()
		{
			count++;
		}
		public int getCount()
		{
			return count;
		}
		public boolean isCluster()
		{
			return count>1;
		}
	}
}
