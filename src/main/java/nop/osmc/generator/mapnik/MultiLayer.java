/*
 * Splits one logical Mapnik layer into separate CustomLayers by topology class and zoom bucket.
 * getLayer creates each layer on first request, named with the bucket index, given a name tag and
 * the shared database. print writes them from the highest topology index and highest bucket down.
 */
package nop.osmc.generator.mapnik;

import java.io.PrintWriter;

import nop.osmc.edit.TopoClass;

/**
 * Mehrere Layer für veränderliche Zoomlevel 
 */
public class MultiLayer implements MapnikLayer {
	private CustomLayer layers[][];
	private String name;
	private int factor;
	private String database;
	private int level;
	private boolean overlap;
	
	
	public MultiLayer( String name, int factor, String database, int level, boolean overlap ) {
		this.name=name;
		this.factor=factor;
		this.database=database;
		this.level=level;
		this.overlap=overlap;
		// There are 24/factor + 1 buckets, e.g. 7 for factor 4, so zoom/factor must stay below
		// that count and topo must be 0 to 2.
		layers = new CustomLayer[3][24/factor + 1];
	}

	public MultiLayer( String name, int factor, String database, boolean overlap ) {
		this(name,factor,database,CustomLayer.NEUTRAL,overlap);
	}

		
	public CustomLayer getLayer(int topo, long zoom) {
		int index = (int)(zoom/factor);
		CustomLayer layer = layers[topo][index];
		if ( layer == null ){
			// With name "roads" and zoom 13 at factor 4, the bucket is 3 and the name is
			// "roads_<type>_3".
			layer = new CustomLayer( name+"_"+TopoClass.getType(topo)+"_"+index,topo,-1,level,overlap);
			layer.addTag("name");
			layer.setDatabase(database);
			layers[topo][index] = layer;
		}
		return layer;
	}
	
	

	public void print(PrintWriter out) {
		for ( int i= 2;i >= 0; i--){
			for (int j=layers[i].length-1; j >= 0; j--){
				CustomLayer layer = layers[i][j];
				if ( layer != null ){
					layer.print(out );
				}
			}
		}
	}
	
	public void printIndex(PrintWriter out, boolean create) {
		

	}
	
	

}
