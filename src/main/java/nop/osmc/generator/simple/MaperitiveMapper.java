/*
 * Writes a Maperitive script and the rule file it loads, but only when the profile's kosmosData
 * job is ALWAYS. The generate method writes start.mscript, lets the inherited exportImages add its
 * commands, and then calls generateStyle to build map_composer.mrules. generateStyle clears the
 * three feature sections and walks the layers from the bottom record upward. For each selected
 * layer, generateLayer adds feature definitions to the section for the rule's topology class and
 * target blocks to the shared rules buffer. The point, polygon, line and zoom helpers append draw
 * settings into the target block that is open at the time. writeRules then adds the contour rules
 * and writes the sections, the properties and the rules to disk.
 */
package nop.osmc.generator.simple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import nop.Log;
import nop.ndsc.View;
import nop.ndsc.table.FieldColor;
import nop.osmc.MapComposer;
import nop.osmc.edit.Customization;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.Profile;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.edit.mapnik.LayerType;

/**
 * Generates the Maperitive script and rule file.
 *
 */
public class MaperitiveMapper extends IgorMapper {
	
	/** where to write points, areas, lines */
	StringBuffer[] features = new StringBuffer[3];
	/** the rules */
	StringBuffer rules = new StringBuffer();
	
	/**
	 * Returns true without writing anything when kosmosData is not ALWAYS, so a skipped run counts
	 * as success. Returns false when init, image export, rule generation or the script file itself
	 * fails.
	 */
	public boolean generate( MapComposer composer, ArrayList<String> images,
			Profile profile ) {
		
		if( !profile.kosmosData.equals( Profile.Job.ALWAYS ) ) {
			return true;
		}
		if( ! init( profile ))
			return false;
		
		File script = new File( targetDir, "start.mscript" );
		try {
			PrintWriter sout = new PrintWriter( new FileWriter( script ));
			sout.println( "remove-source 1" );
			// exportImages writes into the same script writer, so its commands land between the
			// source removal and the ruleset commands.
			boolean ok = exportImages( composer, images, sout, profile );
			if( ok ) {
				composer.setText( "Renderregeln für Maperitive werden erstellt");			
				File ruleFile = new File( targetDir, "map_composer.mrules" );
				ok = generateStyle( ruleFile );
				sout.print( "use-ruleset " );
				sout.println( ruleFile.getPath() );
			}
			// The apply, contour and relief commands are written only when both the image export
			// and the rule file succeeded.
			if( ok ) {
				sout.println( "apply-ruleset" );
				sout.println( "generate-contours");
				sout.println( "generate-relief-standard");
			}
			sout.close();
			return ok;
		} catch( IOException e ) {
			Log.log( "writing mapertive script", e );
			return false;
		}
	}

	/**
	 * Walks the layer view from the bottom record with skip(-1), so layers are handled bottom to
	 * top and their rule blocks are appended in that order.
	 */
	private boolean generateStyle( File file ) {
		// create sections
		for( int i = 0; i < features.length; i++ ) {
			features[i] = new StringBuffer();
		}
		// process the layers from bottom to top
		View<Layer> layerView = MapComposer.la;
		Layer layer = layerView.goBottom();
		while( ! layerView.eof() ) {
			// Only layers whose type ID is at most LINE or at least MARK1 produce rules; type IDs
			// strictly between those two are skipped.
			if( layer.type.getID() <= LayerType.LINE || layer.type.getID() >= LayerType.MARK1 )
				generateLayer( layer );
			layer = layerView.skip( -1 );
		}
		return writeRules( file );
	}

	/**
	 * The contour feature lines go into the lines section before it is printed, and the contour
	 * rule block is appended after all layer rules.
	 */
	private boolean writeRules( File file ) {
		// Contours
		features[TopoClass.LINE].append( "\t\tcontour major : contour[@isMulti(elevation, 50)]\n" );
		features[TopoClass.LINE].append( "\t\tcontour minor : contour[@isMulti(elevation, 10) and not @isMulti(elevation, 50)]\n" );
		
		rules.append( "\ttarget: contour*\n" +
				"\t\tdefine\n" +
				"\t\t\tline-color : #7f3300\n" +
				"\t\t\tline-opacity : 0.6\n" +
				"\t\t\tcurved : true\n" );
		// Major contours are labelled and drawn from zoom 12, with a width that grows by zoom; the
		// else branch draws minor contours from zoom 13 at a fixed width.
		rules.append( "\t\tif : *major\n" +
				"\t\t\tdefine\n" +
				"\t\t\t\tmap.rendering.contour.label : true\n" +
				"\t\t\t\tmin-zoom : 12\n" +
				"\t\t\t\tline-width : 11:0.75;13:1.25;15:2\n" );
		rules.append( "\t\t\t\tfont-size : 10\n" +
				"\t\t\t\tfont-style : italic\n" +
				"\t\t\t\tfont-weight : normal\n" +
				"\t\t\t\ttext-halo-width : 35%\n" +
				"\t\t\t\ttext-halo-opacity : 1\n" +
				"\t\t\t\ttext-halo-color : #F1EEE8\n" );
		rules.append( "\t\telse\n" +
				"\t\t\tdefine\n" +
				"\t\t\t\tmin-zoom : 13\n" +
				"\t\t\t\tline-width : 0.65\n" +
		        "\t\tdraw : contour\n" );
		
		try {
			// The file is written as UTF-8, and any exception prints a stack trace and makes the
			// method return false.
			PrintWriter	out = new PrintWriter( new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
	        out.println( "features" );
	        out.println( "\tpoints" );
	        out.println( features[TopoClass.POINT] );
	        out.println( "\tareas" );
	        out.println( features[TopoClass.POLYGON] );
	        out.println( "\tlines" );
	        out.println( features[TopoClass.LINE] );
	        out.println( "properties" );
			out.println( "\tmap-background-color : #F1EEE8" );
			out.println( "\tmap-background-opacity : 1" );
			out.println( "\tmap-sea-color : #B5D0D0" );
			out.println( "\ttext-max-width : 100" );
			out.println( "\tfont-weight : bold" );
			out.println( "\tfont-family : Verdana" );
			out.println( "\ttext-halo-width : 20%" );
			out.println( "\ttext-halo-opacity : 0.6" );
			out.println();
			out.println( "rules" );
			out.println( rules );
			out.close();
			return true;
		} catch( Exception e ) {
	    	e.printStackTrace();
	    }
		return false;
	}

	/**
	 * Selects the active rules of one layer in sort order and writes a target block for each rule
	 * whose map item is usable and customised, either in the item or in the layer.
	 */
	private void generateLayer( Layer layer ) {
		View<MapRule> ruleView = MapComposer.mr;
		// read child rule
		ruleView.setIndex( MapRule.SORT_ORDER );
		ruleView.enableFilterUpdate( false );
		ruleView.clearFilter();
		ruleView.addFilter( "layer", layer.id );
		ruleView.addFilter( "active", true );
		ruleView.enableFilterUpdate( true );
		
		// The cursor moves with goTop and skip until eof, using the filtered view set up just
		// above.
		MapRule rule = ruleView.goTop();
		while( ! ruleView.eof() ) {
			// process this rule if active and has something to change
			MapItem item = rule.garmin.getRecord();
			if( item != null && item.usable && 
				( ! item.customize.isEmpty() || ! layer.customize.isEmpty() )) {
				// Registers the feature under a unique name in the section for the rule's topology
				// class, and reuses that name as the target.
				String name = printFeature( rule, item );
				rules.append( "\ttarget : " );
				rules.append( name );
				rules.append( "\n" );
				rules.append( "\t\tdefine\n" );
				// determine the draw rule
				if( ! item.customize.isEmpty() ) {
					// The shape draw rule is chosen by the item's topology class and is written
					// only when the item itself is customised.
					switch( (int) item.topo.getID() ) {
					case TopoClass.POINT: // point
						printPointRule( rule, item );
						break;
					case TopoClass.POLYGON: // polygon
						printPolygonRule( rule, item );
						break;
					case TopoClass.LINE: // line
						printLineRule( layer, rule, item );
						break;
					}
				}
				// Rules tagged route_text always get a text block, even without layer
				// customisation, with a fixed size of 7 and the item's front colour.
				boolean shieldText = rule.tag.equals( "route_text" );
				if( ! layer.customize.isEmpty() || shieldText ) {
					rules.append( "\t\tdefine\n" );
					printZoom( rule, (int)layer.zoomOffset );
					rules.append( "\t\t\tfont-size : " );
					// The text zoom is capped at 15. For example, rule zoom 20 and offset 1 give
					// 12, which is written as the first font-size stop.
					long textZoom = Math.min( rule.zoom - 9 + layer.zoomOffset, 15 );
					rules.append( textZoom );
					rules.append( ":" );
					if( shieldText ) {
						rules.append( 7 );
						rules.append( "\n" );
						rules.append( "\t\t\ttext-color : #" );
						rules.append( FieldColor.getColorValue( item.frontColor ));
						rules.append( "\n" );
					} else {
						rules.append( layer.textSize );
						// This adds a second size at zoom 15. For example, text size 10, zoom
						// factor 2, rule zoom 20 and offset 1 give 10 + 2 × 3 = 16, so the line
						// reads 12:10;15:16.
						if( textZoom < 15 && layer.zoomFactor > 0 ) {
							rules.append( ";15:" );
							rules.append( layer.textSize + layer.zoomFactor * ( 24 - rule.zoom - layer.zoomOffset ));
						}
						rules.append( "\n" );
						rules.append( "\t\t\ttext-color : #" );
						rules.append( FieldColor.getColorValue( layer.textColor ));
						rules.append( "\n" );
						if( layer.haloSize > 0 ) {
							rules.append( "\t\t\ttext-halo-width : " );
							// The halo width is expressed as a percentage of the text size, so a
							// halo size of 2 with a text size of 10 gives 20%.
							rules.append( 100 * layer.haloSize / layer.textSize );
							rules.append( "%" );
							rules.append( "\n\t\t\ttext-halo-color : #" );
							rules.append( FieldColor.getColorValue( layer.haloColor ));
							rules.append( "\n" );
						}
						// polygon
						if( item.topo.equals( TopoClass.POLYGON )) {
							rules.append( "\t\t\ttext-align-vertical : center\n" );
							rules.append( "\t\t\ttext-align-horizontal : center\n" );
						}
						// Text sits above the feature for layers marked above; otherwise icon
						// items push their label below the icon.
						if( layer.above ) {
							rules.append( "\t\t\ttext-offset-vertical : -140%\n" );
						}
						else if( item.customize.equals( Customization.ICON )) {
							rules.append( "\t\t\ttext-offset-vertical : 140%\n" );
						}
					}
					rules.append( "\t\tdraw : text\n" );
				}
			}
			rule = ruleView.skip();
		}
	}

	/**
	 * Only icon customisation produces output. Icons get a zoom offset of 1, so they start one
	 * zoom level later than shapes with the same rule zoom.
	 */
	private void printPointRule( MapRule rule, MapItem item ) {
		if( item.customize.getID() == Customization.ICON ) {
			printZoom( rule, 1 );
			IconDescription icon = IconDescription.load( item.icon );
			if( icon != null ) {
				rules.append( "\t\t\ticon-image : " );
				rules.append( icon.getPath() );
				rules.append( "\n" );
				rules.append( "\t\t\ticon-width : " );
				rules.append( icon.getWidth() );
				rules.append( "\n" );
				rules.append( "\t\tdraw : icon\n" );
			}
		}
	}

	/**
	 * Writes no outline. Customisation ID 1 fills with the item's front colour, and any other
	 * value uses the item's icon as a fill texture, if the icon loads.
	 */
	private void printPolygonRule( MapRule rule, MapItem item ) {
		printZoom( rule, 0 );
		rules.append( "\t\t\tline-style : none\n" );
		if( item.customize.getID() == 1 ) {
			rules.append( "\t\t\tfill-color : #" );
			rules.append( FieldColor.getColorValue( item.frontColor ));
			rules.append( "\n" );
		} else {
			IconDescription icon = IconDescription.load( item.icon );
			if( icon != null ) {
				rules.append( "\t\t\tfill-texture : " );
				rules.append( icon.getPath() );
				rules.append( "\n" );
			}
		}
		rules.append( "\t\tdraw : fill\n" );
	}

	/**
	 * Customisation ID 1 draws a plain coloured line with an optional solid border in the back
	 * colour. Other values derive colour and width from the item's icon.
	 */
	private void printLineRule( Layer layer, MapRule rule, MapItem item ) {
		printZoom( rule, 0 );
		if( item.customize.getID() == 1 ) {
			rules.append( "\t\t\tline-width : " );
			rules.append( item.lineWidth );
			rules.append( "\n" );
			rules.append( "\t\t\tline-color : #" );
			rules.append( FieldColor.getColorValue( item.frontColor ));
			rules.append( "\n" );
			if( layer.curved ) {
				rules.append( "\t\t\tcurved: true\n" );
			}
			if( item.borderWidth > 0 ) {
				rules.append( "\t\t\tborder-width : " );
				rules.append( item.borderWidth );
				rules.append( "\n" );
				rules.append( "\t\t\tborder-style : solid\n" );
				rules.append( "\t\t\tborder-color : #" );
				rules.append( FieldColor.getColorValue( item.backColor ));
				rules.append( "\n" );
			}
			rules.append( "\t\tdraw : line\n" );
		} else {
			IconDescription icon = IconDescription.load( item.icon );
			if( icon != null ) {
				rules.append( "\t\t\tline-color : #" );
				rules.append( icon.getLineColor() );
				rules.append( "\n" );
				// A blank igorShape means a plain line whose width is the icon height. A non-blank
				// one is drawn as a custom shape repeated along the line.
				if( item.igorShape.trim().length() == 0 ) {
					rules.append( "\t\t\tline-width : " );
					rules.append( icon.getHeight() );
					rules.append( "\n" );
					// Dash type -1 gives dots and 0 or 1 give dashes; any other value writes no
					// line-style.
					switch( icon.getDashType() ) {
					case -1: //dots
						rules.append( "\t\t\tline-style : dot\n" );
						break;
					case 0: // single dashes
					case 1: // double dashes
						rules.append( "\t\t\tline-style : dash\n" );
						break;
					}
					rules.append( "\t\tdraw : line\n" );
				} else {
					rules.append( "\t\t\tline-width : 2\n" );
					rules.append( "\t\t\tline-style : solid\n" );
					rules.append( "\t\t\tshape : custom\n" );
					rules.append( "\t\t\tshape-spacing : 0\n" );
					rules.append( "\t\t\tshape-size : " );
					// The shape size comes from the item when it is positive, else from the icon
					// height.
					if( item.shapeSize > 0 )
						rules.append( item.shapeSize );
					else
						rules.append( icon.getHeight() );
					rules.append( "\n" );
					rules.append( "\t\t\tshape-def : " );
					rules.append( item.igorShape );
					rules.append( "\n" );
					rules.append( "\t\tdraw : shape\n" );
				}
			}
		}
	}

	/**
	 * The minimum zoom is the rule zoom plus the offset minus 9, so a rule zoom of 22 with offset
	 * 1 gives min-zoom 14.
	 */
	private void printZoom( MapRule rule, int offset ) {
		rules.append( "\t\t\tmin-zoom : " );
		rules.append( rule.zoom + offset - 9 );
		rules.append( "\n" );
	}

	/**
	 * The name comes from the rule value, or from the tooltip when the tooltip is longer than
	 * three characters. Slashes, spaces and commas become underscores, then the rule id is
	 * appended, so tooltip "Bus stop" with id 42 becomes Bus_stop_42.
	 */
	private String printFeature( MapRule rule, MapItem item ) {
		String name = rule.value;
		if( item.tooltip.length() > 3 )
			name = item.tooltip;
		name = name.replaceAll( "[/ ,]", "_" ) + "_" + rule.id;
		StringBuffer feature = features[(int) rule.topo.getID()];
		feature.append( "\t\t" );
		feature.append( name );
		feature.append( " : " );
		feature.append( rule.tag );
		feature.append( "=" );
		feature.append( rule.getSizedValue() );
		feature.append( "\n" );
		return name;
	}
}
