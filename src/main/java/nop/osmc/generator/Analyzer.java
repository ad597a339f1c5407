package nop.osmc.generator;

import java.io.File;
import java.io.IOException;

import nop.Log;
import nop.osm.OSMElement;
import nop.osm.OSMInputChannel;
import nop.osm.OSMInputFile;
import nop.osm.OSMNode;
import nop.osm.OSMRelation;
import nop.osm.nodeindex.NodeIndex;
import nop.osm.nodetree.NodeTree;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.edit.Route;
import nop.osmc.generator.relation.RelationMapper;

/**
 * The input data analyzer building the node index and extracting relations.
 */
public class Analyzer 
{
	/**
	 * Tag names are matched as prefixes at the start of the raw tag buffer, so the buffer holds
	 * the tag name without the opening '<'.
	 */
	private static final char[] nodeTag="node".toCharArray();
	private static final char[] wayTag="way".toCharArray();
	private static final char[] endTag="/osm".toCharArray();
	private static final char[] idAttr="id".toCharArray();
	private static final char[] latAttr="lat".toCharArray();
	private static final char[] lonAttr="lon".toCharArray();

	NodeIndex index;
	ClusterIndex clusters;
	private long lastID;
	RelationMapper router;
	NodeTree collectedNodes;
	
	/**
	 * Create an Analyzer.
	 * @param router the mapper receiving the extracted relations
	 */
	public Analyzer(RelationMapper router)
	{
		this.router=router;
	}
	
	/**
	 * Analyze a file with input data.
	 * @param input input to analyze
	 * @return true if the specified file was analyzed
	 */
	public boolean analyze(File input,Region reg,Profile p) 
	{
		// A cached node index is reused only if it exists, is not older than the input, is at
		// least 8 bytes long and the profile does not force processing.
		File cache=new File(reg.getNodeCache()+".ndx");
		clusters=new ClusterIndex(p,reg);
		// A profile without clustered node rules yields null, which every later step treats as "no
		// cluster detection".
		if (clusters.isEmpty()) clusters=null;
		if (!cache.exists() || input.lastModified()>cache.lastModified() || p.processData.equals(Profile.Job.ALWAYS) || cache.length()<8)
		{
			boolean rapid=p.rapid;
			// Download input is always analysed in standard mode.
			if (rapid && reg.inputType.getID()==Region.InputType.DOWNLOAD) 
			{
				Log.log(2,"Rapid analysis not possible for API downloads. Switching to standard mode.");
				rapid=false;
			}
			// Route notifications stay off and relation IDs are generated only while extraction
			// runs; both are restored whatever the outcome.
			MapComposer.rt.setIndex(Route.INDEX_ID);
			MapComposer.tblRoute.enableNotification(false);
			IDGenerator.get().start(IDGenerator.RELATIONS);
			boolean ok=false;
			if (rapid)
			{
				if (input.getName().endsWith(".pbf")) 
					ok=pbfAnalysis(input,reg,p);
				else
					ok=rapidAnalysis(input,reg,p);
			}
			else
				ok=standardAnalysis(input,reg,p);
			MapComposer.tblRoute.enableNotification(true);
			IDGenerator.get().end(IDGenerator.RELATIONS);
			return ok;
		}
		try
		{
			// The cluster files written by an earlier complete() are read back only on this path.
			index=new NodeIndex(reg.getNodeCache(),(int)p.cacheSize);
			index.load();
			if (clusters!=null) clusters.load();
			return true;
		}
		catch (IOException e)
		{
			Log.log("Loading existing node index for "+reg.name,e);
		}
		return false;
	}
	
	public NodeIndex getIndex()
	{
		return index;
	}

	public ClusterIndex getClusters()
	{
		return clusters;
	}
		
	private boolean standardAnalysis(File data,Region region,Profile p) 
	{
		// Cluster detection is only done on the PBF path.
		if (clusters!=null)
		{
			Log.error("Standard analysis does not support clustering detection. PBF required.");
			return false;
		}
		boolean ok=false;
		lastID=0;
		long lastInputID=0;
		collectedNodes=new NodeTree();
		try
		{
			router.extractStart(region);
			ok=readData(data);
			lastInputID=lastID;
			// An additional data file is only considered when its path has more than 5 characters.
			if (ok && p.additionalData.length()>5)
			{
				File addFile=new File(p.additionalData);
				if (addFile.exists())
				{
					ok=readData(addFile);
					lastInputID=lastID;
				}	
			}
			router.extractEnd();
			if (ok)
			{
				// Nodes were buffered in the tree, not stored as they came, so input order does
				// not matter and no ascending-ID check applies here.
				index=new NodeIndex(region.getNodeCache(),(int)p.cacheSize);
				index.create();
				collectedNodes.copyTo(index);
				index.complete();
				IDGenerator.get().adjustLocalID(lastInputID);
			}
		}
		catch (Exception e)
		{
			Log.log("analyzing data for "+region.name, e);
			ok=false;
		}
		collectedNodes=null;
		return ok;
	}
	
	private boolean pbfAnalysis(File data,Region region,Profile p) 
	{
		boolean ok=false;
		lastID=0;
		long lastInputID=0;
		try
		{
			// Nodes go straight into the index, so every input file must list node IDs in strictly
			// ascending order.
			index=new NodeIndex(region.getNodeCache(),(int)p.cacheSize);
			index.create();
			router.extractStart(region);
			ok=readPbf(data);
			lastInputID=lastID;
			if (ok && p.additionalData.length()>5)
			{
				// With clustering the second file is skipped, but the analysis still counts as
				// successful.
				if (clusters!=null) 
				{
					Log.error("Second file not supported with clustering detection.");
				}
				else
				{
					File addFile=new File(p.additionalData);
					if (addFile.exists())
					{
						ok=readSecondFile(addFile);
						lastInputID=lastID;
					}					
				}
			}
			router.extractEnd();
			index.complete();
			if (clusters!=null) clusters.complete();
			IDGenerator.get().adjustLocalID(lastInputID);
		}
		catch (Exception e)
		{
			Log.log("analyzing PBF data for "+region.name, e);
			ok=false;
		}
		return ok;
	}

	private boolean readPbf(File file) 
	{
		boolean ok=true;
		OSMElement item;
		try
		{
			OSMInputFile in=new OSMInputFile(file);
			try
			{
				// Stops at the first failed node store. Type 0 is a node and 2 a relation; all
				// other element types are ignored.
				while ((item=in.getNext())!=null && ok)
				{
					switch (item.getType())
					{
					case 0:
						OSMNode node=(OSMNode)item;
						ok=storeNode(getNode(node));
						// Only tagged nodes can match a clustered tag/value pair.
						if (clusters!=null && node.hasTags()) clusters.processNode(node);
						break;
					case 2:
						router.extractRelation((OSMRelation)item);
						break;
					}
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			Log.log("reading data in PBF mode"+file.getPath(), e);
			ok=false;			
		}
		return ok;
	}

	/**
	 * Perform a rapid input analysis for large amounts of data.
	 * @param data the input data file
	 */
	public boolean rapidAnalysis(File data,Region region,Profile p) 
	{
		if (clusters!=null) 
		{
			Log.error("Rapid analysis does not support clustering detection. Pbf required.");
			return false;
		}
		boolean ok=false;
		lastID=0;
		long lastInputID=0;
		try
		{
			index=new NodeIndex(region.getNodeCache(),(int)p.cacheSize);
			index.create();
			ok=fillIndex(data);
			lastInputID=lastID;
			if (ok)
			{
				File rels=Dir.getDataFile("relation_tmp.osm");
				ok=extractRelations(data,rels);
				if (ok)
				{
					router.extractStart(region);
					if (rels.exists())
					{
						ok=readRelations(rels,region);
						rels.delete();
					}
					if (ok && p.additionalData.length()>5)
					{
						File addFile=new File(p.additionalData);
						if (addFile.exists())
						{
							ok=readSecondFile(addFile);
							lastInputID=lastID;
						}
					}
					router.extractEnd();
				}
				// The index is completed even when relation extraction failed.
				index.complete();
				IDGenerator.get().adjustLocalID(lastInputID);
			}
		}
		catch (Exception e)
		{
			Log.log("analyzing data for "+region.name, e);
			ok=false;
		}
		return ok;
	}
	
	/**
	 * Perform a rapid input analysis for large amounts of data.
	 * @param data the input data file
	 * @throws IOException
	 */
	public NodeIndex rapidAnalysis(File data) throws IOException
	{
		lastID=0;
		String cacheFile="germany_nodes";
		File cache=new File(cacheFile+".ndx");
		if (cache.exists() && data.lastModified()<=cache.lastModified())
		{
			index=new NodeIndex(cacheFile,2000);
			index.load();
		}
		else
		{	
			index=new NodeIndex(cacheFile,2000);
			index.create();
			fillIndex(data);
			index.complete();
		}
		return index;
	}
	
	private boolean  readRelations(File rels,Region region)
	{
		// Full elements are needed for relations. Slim mode is restored afterwards, including
		// after an exception.
		OSMElement.setSlim(false);
		OSMElement item;
		boolean ok=true;
		try
		{
			OSMInputFile in=new OSMInputFile(rels);
			while ((item=in.getNext())!=null)
			{
				// The extracted file must hold relations only; any other element ends the read as
				// a failure.
				if (item.getType()!=2)
				{
					Log.error("Relations are mixed with nodes and ways. Rapid analysis not possible.");
					ok=false;
					break;
				}
				router.extractRelation((OSMRelation)item);
			}
			in.close();
			rels.delete();
		}
		catch (Exception e)
		{
			Log.log("analyzing relations for "+region.name, e);
			ok=false;
		}
		OSMElement.setSlim(true);
		return ok;
	}
	
	
	private boolean readSecondFile(File file) 
	{
		boolean ok=true;
		OSMElement item;
		try
		{
			OSMInputFile in=new OSMInputFile(file);
			try
			{
				while ((item=in.getNext())!=null && ok)
				{
					switch (item.getType())
					{
					case 0:
						ok=storeNode(getNode((OSMNode)item));
						break;
					case 2:
						router.extractRelation((OSMRelation)item);
						break;
					}
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			Log.log("reading additional data "+file.getPath(), e);
			ok=false;
		}
		return ok;
	}

	/**
	 * Node IDs are only tracked to find the highest one, so unsorted input is accepted here.
	 */
	private boolean readData(File file) 
	{
		boolean ok=true;
		OSMElement item;
		try
		{
			OSMInputFile in=new OSMInputFile(file);
			while ((item=in.getNext())!=null && ok)
			{
				switch (item.getType())
				{
				case 0:
					collectedNodes.add(getNode((OSMNode)item));
					long id=item.getId();
					if (id>lastID) 
						lastID=id;
					break;
				case 2:
					router.extractRelation((OSMRelation)item);
					break;
				}
			}
		}
		catch (Exception e)
		{
			Log.log("reading data in standard mode"+file.getPath(), e);
			ok=false;			
		}
		return ok;
	}
	
	/**
	 * Extract all relations from an input file.
	 * @param data the input data
	 * @param rels the output file
	 * @return false if extracting fails
	 */
	public boolean extractRelations(File data,File rels) 
	{
		try
		{
			OSMInputChannel org=new OSMInputChannel(data);
			org.extractRelationsTo(rels);
			org.close();
			return true;
		}
		catch (Exception e)
		{
			Log.log("extracting relations from "+data.getPath(), e);
			return false;
		}
	}
	
	/**
	 * Scans raw XML tags and stops at the first way or the closing osm tag, so all nodes must come
	 * before the ways. A single tag may hold up to 100000 chars.
	 */
	public boolean fillIndex(File osm) 
	{
		boolean ok=true;
		long[] node=new long[3];
		try 
		{
			char[] tag=new char[100000];
			OSMInputChannel in=new OSMInputChannel(osm);
			while (ok)
			{
				int tagLen=in.readTag(tag);
				if (equals(nodeTag,tag,0))
				{
					// The array is reused and the result ignored, so a node missing an attribute
					// keeps that value from the previous node.
					readAttributes(tag,tagLen,node);
					ok=storeNode(node);
				}
				else if (equals(wayTag,tag,0))
				{
					break;
				}
				else if (equals(endTag,tag,0))
				{
					break;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			Log.log("reading input file "+osm.getPath(), e);
			ok=false;
		}
		return ok;
	}

	/**
	 * Coordinates are stored as integer units of 1e-7 degrees, e.g. 52.5123456 becomes 525123456.
	 * The int range suffices, since 180e7 is below 2^31.
	 */
	private long[] getNode(OSMNode item) throws IOException 
	{
		long[] node=new long[3];
		node[0]=item.getId();
		node[1]=(int)(item.getLat()*1e7);
		node[2]=(int)(item.getLon()*1e7);
		return node;
	}

	/**
	 * IDs must be strictly ascending; a duplicate or smaller ID stops the caching.
	 */
	private boolean storeNode(long[] node) throws IOException 
	{
		if (node[0]>lastID)
		{
			lastID=node[0];
			index.storeNode(node);
			return true;
		}
		Log.error("IDs in data are not sorted. Rapid node caching not possible.");
		return false;
	}

	/**
	 * Starts after "node" and matches attribute names by prefix. Returns true once three of id,
	 * lat and lon were read, and false if the tag ends first.
	 */
	private boolean readAttributes(char[] tag,int max,long[] node) 
	{
		int count=0;
		int pos=4;
		while (pos<max)
		{
			for (;Character.isWhitespace(tag[pos])&&pos<max;pos++);
			if (pos>=max) return false;
			if (equals(idAttr,tag,pos))
			{
				// Skips "id=". lat and lon below skip four chars for "lat=" and "lon=".
				pos=readId(tag,pos+3,node,0);
				count++;
			}
			else if (equals(latAttr,tag,pos))
			{
				pos=readFloat(tag,pos+4,node,1);
				count++;
			}
			else if (equals(lonAttr,tag,pos))
			{
				pos=readFloat(tag,pos+4,node,2);
				count++;
			}
			else
				for (;!Character.isWhitespace(tag[pos])&&pos<max;pos++);
			if (count>=3) return true;
		}
		return false;
	}

	/**
	 * Parses the quoted value into 1e-7 degree units. An unparsable number is stored as 0. Returns
	 * the position after the closing quote.
	 */
	private int readFloat(char[] tag, int pos, long[] values,int index) 
	{
		while (tag[pos]!='"') pos++;
		int start=++pos;
		while (tag[pos]!='"') pos++;
		String text=new String(tag,start,pos-start);
		try
		{
			double value=Double.parseDouble(text);
			values[index]=(int)(value*1e7);
		}
		catch (NumberFormatException e)
		{
			Log.error("Ignoring invalid number expression in "+text);
			values[index]=0;
		}
		return pos+1;
	}

	/**
	 * Accepts only decimal digits: each char minus '0' (48) is added, e.g. "123" gives
	 * ((1)*10+2)*10+3.
	 */
	private int readId(char[] tag,int pos,long[] values,int index) 
	{
		while (tag[pos]!='"') pos++;
		long value=0;
		pos++;
		while (tag[pos]!='"')
			value=10*value+tag[pos++]-48L;
		values[index]=value;
		return pos+1;
	}

	/**
	 * Prefix comparison. The caller must make sure value holds compare.length chars from start.
	 */
	public static boolean equals(char[] compare,char[] value,int start)
	{
		for (int i=0;i<compare.length;i++)
			if (compare[i]!=value[start++]) return false;
		return true;
	}	
}
