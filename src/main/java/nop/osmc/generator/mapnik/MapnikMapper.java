/*
 * Builds the Mapnik rendering setup for a profile: batch scripts for hill shading, contour import
 * and relief rendering, a prerender area list and a style file. It then merges the per-region OSM
 * data files into one PBF for the database import. generate drives the whole run; each step runs
 * only if its profile flag is set and ok is still true from the earlier steps. The import is
 * skipped when no data file is newer than the time saved under lastMapnikExport, unless the
 * profile's fillDB job is ALWAYS. analyzeLayers is a separate static report that estimates a
 * rendering cost per layer from rule zooms and tag statistics.
 */
package nop.osmc.generator.mapnik;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.NDSC;
import nop.ndsc.View;
import nop.osm.OSMElement;
import nop.osm.OSMInputFile;
import nop.osm.OSMOutputFile;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Profile;
import nop.osmc.edit.Region;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.mapnik.LayerType;
import nop.osmc.generator.FileTemplate;
import nop.osmc.wizard.Statistic;

public class MapnikMapper {
	
	private final StyleMapper styleMapper;
	
	public MapnikMapper() {
		styleMapper = new StyleMapper();
	}
	static final int METAFACTOR=8;
	
	
	/**
	 * Returns false as soon as a step fails. Returns true early, with no import, when the database
	 * is judged current.
	 */
	public boolean generate( MapComposer cmp, ArrayList<String> allImages, Region region, Profile p ) {	
		Log.log(1,"Creating mapnik data");
		boolean ok = true;
		long latestData = 0;

		ArrayList<String> images = new ArrayList<String>();
		// Only names ending in "_data.osm" are used, each followed by its relations file when it
		// exists, e.g. "de_data.osm" then "de_relations.osm"; mergeUpdate copies them in this
		// order. latestData is the newest modification time of the data files only, not of the
		// relations files.
		for ( String image : allImages ){
			if ( image.endsWith("_data.osm")){
				images.add( image );
				String polyName = image.replace("data.osm", "relations.osm");
				if ( Dir.getDataFile(  polyName ).exists()){
					images.add( polyName );
				}
				File check = Dir.getDataFile( image ); 
				long modified = check.lastModified();
				if ( modified > latestData ){
					latestData = modified;
				}
			}
		}

		cmp.setText("Erzeuge Skripte für Relief und Rendern");
		// Contours are generated only if the hill script was written; the hill style has its own
		// flag, mapnikContour.
		if ( p.mapnikHills ){
			ok = generateHills( p );	
			if ( ok ){
				ok = generateContours( p ); 
			}
		}
		
		if( ok && p.mapnikContour){
			ok = generateHillsStyle( p);
		}
		
		if ( ok && p.mapnikRelief ){
			ok = generateRelief( p );	
		}
		
		if ( ok  && p.mapnikList ){
			ok =  generatePrerenderList( p );	 
		}

		if ( ok && p.mapnikStyle ){
			cmp.setText("Mapnik Layoutbeschreibung wird erzeugt.");
			File style = Dir.getMapnikFile("base.xml");
			// The server path is set on the shared styleMapper before the render style is written.
			styleMapper.setShortPath(p.mapnikServer);
			styleMapper.generateRenderStyle( p, style );
		}
		
		if ( ok ){
			long lastExport = NDSC.config.getLong("lastMapnikExport", 0 );
			// An empty fillDB never imports. Otherwise the import is skipped when latestData <=
			// lastExport, unless the job is ALWAYS; e.g. latestData 1000 and lastExport 1000 with
			// another job returns true here.
			if ( p.fillDB.isEmpty() || ( latestData <= lastExport && ! p.fillDB.equals(Profile.Job.ALWAYS))){
				Log.log(2,"Database is current");
				return true;
			} 
			cmp.setText("DB Importformat wird erzeugt.");
			File importStyle = Dir.getMapnikFile( "topo_import.style");
			// The import tag list is written before the data is merged.
			styleMapper.generateTagList( importStyle );			
			cmp.setText("Daten werden für DB Import aufbereitet.");
			ok = mergeUpdate( region, images );
			// Copies config values into small web files; "--" and "0" are written when a key is
			// missing.
			NopUtil.writeFile( Dir.getWebFile("updateTime.html"),NDSC.config.get("lastImport","--") );
			NopUtil.writeFile( Dir.getWebFile("hikingRoutes.html"), MapComposer.configMan.get("routeCount","0") );
			NopUtil.writeFile( Dir.getWebFile("hikingKm.html"), MapComposer.configMan.get("routeKm","0") );
			// Stores the newest data file time rather than the current time, so the next run
			// compares file times with file times.
			NDSC.config.set("lastMapnikExport",latestData);
			NDSC.config.save();
		}		
		return ok;
	}

	/**
	 * Writes the region bounds first, then every element of each listed file in list order, into a
	 * single update.osm.pbf. Any exception is logged and gives false.
	 */
	private boolean mergeUpdate(Region region, ArrayList<String> images) {
		File dst = Dir.getInputFile("update.osm.pbf");
		try{
			OSMOutputFile out = new OSMOutputFile( dst,2);
			out.write( region.getBounds());
			OSMElement item = null;
			for ( String image: images){
				File src = Dir.getDataFile(image);
				OSMInputFile in = new OSMInputFile( src );
				while ( (item=in.getNext()) != null ){
					out.write(item);	
					out.commit();
				}
				in.close();
			}
			out.close();
			return true;
		}
		catch ( Exception e ){
			Log.log("converting update data to PBF",e );
			
		}
		return false;
	}

	/**
	 * Walks MapComposer.rg backwards from goBottom with skip(-1) until eof. Each region the
	 * profile contains is split into boxes under 6 square degrees, one line per box.
	 */
	private boolean generatePrerenderList(Profile p) {
		File file = Dir.getMapnikFile("prerender_list");
		try{
			PrintWriter out = new PrintWriter( file );
			Region reg = MapComposer.rg.goBottom();
			while (!MapComposer.rg.eof()){
				if (p.contains( reg ) ){
					ArrayList<PrerenderArea> areaList= new PrerenderArea( reg ).split( 6 );	
					for ( PrerenderArea area: areaList ){
						area.print( out );
					}
				}
			    reg =MapComposer.rg.skip(-1);
			}
			out.close();
			return true;
		}
		catch (Exception e ){
			Log.log("writing prerender list",e);
		}
		return false;
	}

	/**
	 * Writes hill_style.xml as a head template, one gdal raster layer per profile region and a
	 * foot template. Each layer reads <region>_hills.tif from the Mapnik directory, the file that
	 * create_hills.bat copies there. Returns true in every case; a write failure is only logged.
	 */
	private boolean generateHillsStyle(Profile p) {
		File bat = Dir.getMapnikFile("hill_style.xml");
		try{
			PrintWriter out = new PrintWriter( new FileOutputStream( bat ));
			FileTemplate.copyTemplate(Dir.getInputFile("hill_style_head.xml").getPath() ,out);
			for ( Region reg: p.getRegions()){
				File srtmFile = Dir.getMapnikFile( reg.name+"_hills.tif");
				out.print("<Layer name=\"");
				out.print( srtmFile.getName());
				out.println("\" >");
				out.println("    <StyleName>raster</StyleName>");
				out.println("    <Datasource>");
				out.println("        <Parameter name=\"type\">gdal</Parameter>");
				out.print  ("        <Parameter name=\"file\">");  
				out.print  (srtmFile.getPath()); 
				out.println("</Parameter>");
			
				out.println("        <Parameter name=\"format\">tiff</Parameter>");
				out.println("    </Datasource>");
				out.println("</Layer>");
				out.println(); 
			}
			FileTemplate.copyTemplate(Dir.getInputFile("hill_style_foot.xml").getPath(), out );
			out.close();

		}
		catch (Exception e ){
			Log.log("writing contour script",e);
		}
		return true;
	}

	/**
	 * Needs the srtmDownloadPath and psqlPath settings and returns false if either is unset;
	 * otherwise returns true, and write failures are only logged. Per region, the script merges
	 * the SRTM tiles of that directory into <region>_srtm.tif with a margin of 0.3 degrees in
	 * longitude and 0.2 in latitude. It then deletes the old shapefile, draws contour lines every
	 * 10 units into an attribute named height, and loads them into table contours of database gis.
	 */
	private boolean generateContours(Profile p) {
		//shp2pgsql -d -I -g way d:\map\srtm\A2_shape.shp contours | "c:\Program Files (x86)\PostgreSQL\8.2\bin\psql" -q gis 
		String dir = NDSC.config.get("srtmDownloadPath");
		if ( dir == null ){
			Log.error("Path for SRTM processing is not set");
			return false;			
		}
		if ( NDSC.config.get("psqlPath") == null ){
			Log.error("Path of psql is not set");
			return false;
		}
		File bat = Dir.getMapnikFile("calc_contours.bat");
		try{
			boolean firstCall = true;
			PrintWriter out = new PrintWriter( new FileOutputStream( bat ));
			String cmd[];
			for( Region reg: p.getRegions()){
				File srtmFile = new File( dir, reg.name+"_srtm.tif" );
				cmd = new String[]{
					"gdal_merge.py",
					"-o" , srtmFile.getPath(),
					"-n","-32768",
					"-init","0",	
					"-ul_lr",Double.toString( reg.lonMin -0.3), Double.toString(reg.latMax + 0.2),
							Double.toString( reg.lonMax +0.3), Double.toString(reg.latMin -0.2),
					dir
				};
				store( out, cmd);
			
				File shpFile = new File( dir, reg.name+"_shape");
				out.println("del "+shpFile.getPath()+".shp" );
			
				cmd = new String[]{
						"gdal_contour",
						"-i","10",	
						"-a" ,"height",
						srtmFile.getPath(),
						shpFile.getPath()+".shp"
					};
				store( out, cmd);

				String pgsql = "\"c:\\Program Files (x86)\\PostgreSQL\\8.2\\bin\\";  		
				out.print("\"");
				// shp2pgsql is expected in the same folder as the configured psql executable.
				out.print( new File( new File(NDSC.config.get("psqlPath")).getParent() ,"shp2pgsql.exe"));
				out.print("\" ");
				// Only the first region uses -d -I, so the table is recreated once and indexed;
				// every later region is appended with -a.
				if ( firstCall ){
					out.print("-d -I " );
				}
				else {
					out.print("-a" );
				}
				out.print(" -g way ");			
				out.print(shpFile.getPath());
				out.print(" contours | \"");
				out.print(NDSC.config.get("psqlPath"));
				out.print("\" -q ");
				out.println("gis");
				firstCall = false;
				out.println();
			}
			out.close();
		}
		catch ( FileNotFoundException e ){
			Log.log("writing contour script",e);
		}
		return true;
	}

	/**
	 * Writes create_hills.bat; it needs srtmDownloadPath and returns false only when that is
	 * unset. Per region it merges SRTM tiles with a 0.1 degree margin, warps them from WGS84
	 * longitude/latitude to spherical Mercator and shades them into <region>_hills.tif. The shaded
	 * file is then cropped into the Mapnik directory and given overview levels 2, 4, 8 and 16.
	 */
	private boolean generateHills( Profile p ){
		String dir = NDSC.config.get("srtmDownloadPath");
		if ( dir == null ){
			Log.error("Path for SRTM processing is not set");
			return false;			
		}
		File bat = Dir.getMapnikFile("create_hills.bat");
		try{
			PrintWriter out = new PrintWriter( new FileOutputStream( bat ));
			String cmd[];
			for( Region reg: p.getRegions()){
				File srtmFile = new File( dir, reg.name+"_srtm.tif" );
				File warpFile = new File( dir, reg.name+"_warp.tif" );
				cmd = new String[]{
					"gdal_merge.py",
					"-o" , srtmFile.getPath(),
					"-n","-32768",
					"-init","0",	
					"-ul_lr",Double.toString( reg.lonMin -0.1 ), Double.toString(reg.latMax + 0.1),
							Double.toString( reg.lonMax +0.1), Double.toString(reg.latMin -0.1),
					dir
				};
				store( out, cmd);
				out.println();
			
				out.println("del "+warpFile.getPath() );
				out.print("gdalwarp -of GTiff -s_srs \"+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs\" -t_srs \"+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0.0 +k=1.0 +units=m +nadgrids=@null +no_defs +over\" -rcs -order 3 -tr 76.437 76.437  -wt Float32 -ot Float32 " );
				out.print(srtmFile.getPath() );
				out.print(" ");
				out.println(warpFile.getPath() );
				
				out.println();
				
				File hillFile = new File( dir, reg.name+"_hills.tif" );
				out.print("c:\\Map\\demtools\\hillshade.exe ");
				out.print( warpFile.getPath() );
				out.print(" ");
				out.print( hillFile.getPath() );
				out.println();
				Proj proj = new Proj();
				// The crop box lies 0.09 degrees outside the region, inside the 0.1 degree merge
				// margin. For latMax 52 and lonMin 11, the upper-left corner (52.09, 10.91) is
				// converted to Mercator metres.
				Proj.Meter lu = proj.latLonToMeters( new Proj.LatLon(reg.latMax+0.09, reg.lonMin-0.09),null );
				Proj.Meter rl = proj.latLonToMeters( new Proj.LatLon(reg.latMin-0.09, reg.lonMax+0.09),null );
									
				String dest = Dir.getMapnikFile( hillFile.getName() ).getPath();
				cmd=new String[] { "gdal_translate", "-projwin",Double.toString( lu.x), Double.toString(lu.y), 
						Double.toString(rl.x), Double.toString(rl.y), hillFile.getPath(),dest};
				store( out, cmd);
				out.println();
				out.print("gdaladdo -r average " );
				out.print( dest);
				out.println(" 2 4 8 16" );
				out.println();				
			}
			out.close();
		}
		catch ( FileNotFoundException e ){
			Log.log("writing hillscript",e);
		}
		return true;
	}
	
	
	
	
	/**
	 * Writes render_hills.bat with one relief tile run per region for zooms 8 to 15. The bounding
	 * box is given as lonMin latMin lonMax latMax, and the runs use the hill_style.xml written by
	 * generateHillsStyle.
	 */
	private boolean generateRelief( Profile p ){
		File bat = Dir.getMapnikFile("render_hills.bat");
		try{
			PrintWriter out = new PrintWriter( new FileOutputStream( bat )); 
			for( Region reg: p.getRegions()){
				out.println("rem Render "+reg.name );
				out.print("generate_relief_tiles.py -z 8 15 -bb ");
				out.print( reg.lonMin);
				out.print(" ");
				out.print( reg.latMin);
				out.print(" ");
				out.print( reg.lonMax);
				out.print(" ");
				out.print( reg.latMax);
				out.print(" -style ");
				out.print( Dir.getMapnikFile("hill_style.xml").getPath());
				out.println(" -tmp g:/hill_tmp.png");
				out.println();
			}
			out.close();
		}
		catch ( FileNotFoundException e ){
			Log.log("writing render script",e);
		}
		return true;
	}
	
	/**
	 * Writes the arguments on one line, each followed by a space and without quoting, so an
	 * argument that contains a space becomes two words in the script.
	 */
	private void store(PrintWriter out, String[] cmd) {
		for ( int i=0; i < cmd.length; i++){
			out.print(cmd[i]);
			out.print(" ");
		}
		out.println();
	}
	
	
	/**
	 * Grob-Analyse der Layer
	 */
	private static String specialLayers[]= {"Text for Points","Text for Areas","Text for Lines","Tunnels and Bridges"};
	/**
	 * For each layer whose type id is at most LayerType.LINE, it collects the layer's active rules
	 * and their lowest zoom. Each rule costs count * (zoom - minZoom)^2; e.g. count 500 at zoom 14
	 * with minZoom 12 costs 2000, and a rule at minZoom costs 0. The summary lines are sorted as
	 * strings before being written to layer_analysis.txt.
	 */
	public static void analyzeLayers(){
		ArrayList<String> summary = new ArrayList<String>();
		View<MapRule> mr = MapComposer.mr; 
		View<Statistic> st = MapComposer.st;
		st.setIndex(Statistic.SEARCH_ORDER);
		int[] specialCost = new int[ specialLayers.length ];
		try{
		PrintWriter out = new PrintWriter(new FileWriter( Dir.getMapnikFile("layer_analysis.txt") ));
		Layer layer = MapComposer.la.goTop();
		while (!MapComposer.la.eof()){
			long topo = layer.type.getID();
			if ( topo <= LayerType.LINE ){
				// A polygon layer is counted against the LINE topology statistics.
				if ( topo == LayerType.POLYGON ) topo = TopoClass.LINE;
				mr.setFilter("layer",layer.id);
				mr.addFilter("active",true);
				st.setFilter("topo",topo);
				// minZoom stays 99 when a layer has no active rules; its cost is then 0 and it
				// gets no summary line.
				long minZoom = 99;
				ArrayList<MapRule> rules = new ArrayList<MapRule>();
				MapRule rule = mr.goTop();
				while (!mr.eof()){					
					rules.add(rule);
					minZoom = Math.min(minZoom, rule.zoom );
					rule =  mr.skip();
				}
				int totalCost = 0;
				for ( int i=0; i<rules.size(); i++ ){
					MapRule rule1 = rules.get(i);	
					int count = getCount( st, rule1.tag,rule1.value );					
					int cost = (int)( count * Math.pow(rule1.zoom - minZoom,2));
					totalCost += cost;
				}
				// A customised layer adds its cost to the special entry at its topology index; a
				// layer with levels adds it to "Tunnels and Bridges".
				if ( ! layer.customize.isEmpty() ){
					specialCost[ (int)topo ] += totalCost;
				}
				if ( layer.hasLevels ){
					specialCost[ 3 ] += totalCost;
				}
				if (totalCost > 0 ){
					summary.add( NopUtil.formatInt( totalCost,10)+"\t"+layer.name+" (Zoom "+(minZoom-9)+")");
				}
			}
			layer = MapComposer.la.skip();
		}
		for ( int i=0; i < specialCost.length; i++ ){
			summary.add( NopUtil.formatInt( specialCost[i] ,10) +"\t"+specialLayers[i] );
		}
		out.println("Layer overview");
		out.println();
		Collections.sort(summary);
		for ( int i=0; i<summary.size(); i++ ){
			out.println( summary.get(i));
		}
		out.close();
		}
		catch ( IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the first statistic for the tag whose value is "*" or equal to value, in the view's
	 * current order. A "*" entry gives a tenth of its count (1234 gives 123), an exact match gives
	 * the full count, and no match gives 0.
	 */
	private static int getCount( View<Statistic> st, String tag, String value ){		
		Statistic stat = st.find("tag", tag );
		while ( stat != null ){
			if ( stat.value.equals("*") || stat.value.equals( value ))
				break;
			stat = st.findNext();
		}
		if ( stat == null ){
			return 0;
		}
		else{
			if ( stat.value.equals("*")){
				return (int)(stat.count / 10);
			}
			else{
				return (int)stat.count;
			}
		}			
	}

}
