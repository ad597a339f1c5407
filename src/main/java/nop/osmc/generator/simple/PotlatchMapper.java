package nop.osmc.generator.simple;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.NDSC;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldIcon;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.mapnik.Layer;
import nop.osmc.generator.FileTemplate;
import nop.osmc.generator.garmin.XPMBitmap;
import nop.osmc.generator.mapnik.ColorChanger;

/** Potlatch mapper */
public class PotlatchMapper extends RuleMapper {
	
	private OutputStream out;
	/** a mapping of mapnik layer ids to z-index values to be use by potlatch */
	private HashMap<Long, Long> layers;
	/** generated style rules, written in reverse order */
	ArrayList<String> output;
	/** rule as text */
	StringBuilder line;

	/**
	 * Layers get z-index values 10, 11, ... in index 1 order. Rules without a layer get 5, below
	 * every layer.
	 */
	@Override
	protected boolean start() throws Exception {
		String potlatchDir = NDSC.config.get( "potlatchPath" );
		dir = new File( potlatchDir, "icons" );
		style = new File( potlatchDir, "stylesheets/rwk.css" );
		// create layers list
		layers = new HashMap<Long, Long>();
		MapComposer.la.clearFilter();
		MapComposer.la.setIndex( 1 );
		// assign z-index values starting at 10
		long count = 10;
		Layer layer = MapComposer.la.goTop();
		while( ! MapComposer.la.eof() ) {
			layers.put( layer.id, count++ );
			layer = MapComposer.la.skip();
		}
		line = new StringBuilder();
		output = new ArrayList<String>();
		return true;
	}

	/**
	 * Rules are written in the reverse of their generation order, followed by the manual
	 * stylesheet part. A missing manual part is logged, but the method still reports success.
	 */
	@Override
	protected boolean end() throws Exception {
		out = new BufferedOutputStream( new FileOutputStream(style ), 10000);
		PrintWriter writer = new PrintWriter( out );
		writer.println( "/*\nHiking map style for Potlatch2\n*/" );
		for( int i = output.size()-1; i >= 0; i-- ) {
			writer.println( output.get( i ));
		}
		writer.flush();
		File manual = Dir.getInputFile( NDSC.config.get( "potlatchManual" ));
		if( manual.exists() ) {
			FileTemplate.copyTemplate( manual.getPath(), writer );
		} else {
			Log.error( "Potlatch manual part missing " + manual.getPath() );
		}
		writer.flush();
		writer.close();
		out.close();
		return true;
	}
	
	/**
	 * Builds one CSS rule from the combo conditions. A rule is skipped on an empty combo or any
	 * empty combo value, on an invalid item, and on uncustomized items other than points with a
	 * typeID up to "0F". typeID is compared as a string, so "10" is skipped.
	 */
	@Override
	protected void generateRenderRule(HashMap<String, String> combo,
			HashMap<String, String[]> multi, MapRule rule, int lvl) throws Exception {
		// Nothing to do if no rule given
		if( rule == null || combo.isEmpty() )
			return;
		MapItem render = rule.garmin.getRecord();
		if( render == null ) {
			Log.error( "invalid map item for " + rule );
			return;
		}
		// skip uncustomized items except basic points
		if( render.customize.isEmpty() && ( render.topo.getID() != TopoClass.POINT || render.typeID.compareTo( "0F" ) > 0 )) 
			return;
		// skip rules with empty combo values
		for( String val : combo.values() ) {
			if( val.length() == 0 )
				return;
		}
		// The builder is shared, so it must be cleared before each rule.
		line.setLength( 0 );
        String multiTag = null;
        // A single null value yields exactly one selector without a multi condition.
        String[] values = new String[1];
        // generate multi
        if( multi != null && ! multi.isEmpty() ) {
            if( multi.size() > 1 ) {
                System.out.println( "conditions with multiple regexes cannot be transposed" );
                return;
            }
            multiTag = (String) multi.keySet().toArray()[0];
            values = multi.get( multiTag );
        }
        // expand Multi-Values
        for( int i = 0; i < values.length; i++ ) {
    		// write selector with osm filter
    		if( i > 0 )
    			line.append( ", " );
    		line.append( TopoClass.getType( rule.topo.getID()));
    		if( values[i] != null )
    			condition( multiTag, values[i] );
            for( Map.Entry<String, String> entry : combo.entrySet() ) {
       			condition( entry.getKey(), entry.getValue());
            }
        }
        // write draw rule
		switch( (int) rule.topo.getID() ) {
		case TopoClass.POINT: // point
			pointRule( rule, render );
			break;
		case TopoClass.POLYGON: // polygon
			polyRule( rule, render );
			break;
		case TopoClass.LINE: // line
			lineRule( rule, render );
			break;
		}
		// write potlatch layer
		if( rule.layer.isEmpty()) {
			writeStyle( "z-index", "5" );
		} else {
			writeStyle( "z-index", layers.get( rule.layer.getID()));
		}
		endElement();
		output.add( line.toString() );
	}

	/**
	 * @param rule map rule
	 * @param item rendering information
	 * @throws XMLStreamException
	 */
	private void pointRule(MapRule rule, MapItem item) throws XMLStreamException {
		// The icon height h moves the text clear of the icon. With textSize 10 and h 16, the
		// offset is -26 above and 18 below.
		line.append( "\n\t { " );
		int h = 0;
		// write icon or plain symbol rule
		if( ! item.customize.isEmpty() ) {
			ImageIcon icon = writeIcon( item );
			if( icon != null )
				h = icon.getIconHeight();
		} else {
			line.append( " icon-image: circle; icon-width: 4; color: #888888; casing-color: black; casing-width: 2;" );
		}
		Layer layer = rule.layer.getRecord();
		if( layer != null && layer.textSize > 0 ) {
			// write text
			writeText( layer );
			// write offset rule
			if( layer.above ) {
				writeStyle( "text-offset", - layer.textSize - h );
			} else {
				writeStyle( "text-offset", layer.textSize + h / 2 );
			}
		}
	}

	/**
	 * @param rule map rule
	 * @param item rendering information
	 * @throws XMLStreamException
	 */
	private void polyRule(MapRule rule, MapItem item) throws XMLStreamException {
		line.append( " :area\n\t { " );
		if( item.customize.equals( 1 ) ) {
			// write bordered color
			writeStyle( "color", "#" + FieldColor.getColorValue( ColorChanger.adjust( item.frontColor, 0.2f, -0.4f )));
			writeStyle( "width", 1 );
			writeStyle( "fill-color", "#" + FieldColor.getColorValue( ColorChanger.adjust( item.frontColor, 0.2f, -0.2f )));
			writeStyle( "fill-opacity", "0.2" );
		}
		else {
			ImageIcon icon = getIcon( item.icon );
			if( icon != null ) {
				XPMBitmap bitmap = new XPMBitmap( icon );
				XPMBitmap.ColorInfo info = bitmap.getAreaColorInfo();
				// determine bordered color
				writeStyle( "color", "#" + FieldColor.getColorValue( ColorChanger.adjust( new Color( info.mainColor ), 0.2f, -0.4f )));
				writeStyle( "width", 1 );
				writeStyle( "fill-color", "#" + FieldColor.getColorValue( ColorChanger.adjust( new Color( info.mainColor ), 0.2f, -0.2f )));
				writeStyle( "fill-opacity", "0.2" );
			}
		}
	}

	/**
	 * @param rule map rule
	 * @param item rendering information
	 * @throws XMLStreamException
	 */
	private void lineRule(MapRule rule, MapItem item) throws XMLStreamException {
		line.append( "\n\t { " );
		if( item.customize.equals( 1 ) ) {
			writeStyle( "color", "#" + FieldColor.getColorValue( item.frontColor ));
			writeStyle( "width", item.lineWidth );
			// line casing
			if( item.borderWidth > 0 ) {
				writeStyle( "casing-color", "#" + FieldColor.getColorValue( item.backColor ));
				// The casing adds the border on both sides. Line width 3 with border 1 gives 5.
				writeStyle( "casing-width", item.borderWidth * 2 + item.lineWidth );
			}
		}
		else {
			ImageIcon icon = getIcon( item.icon );
			if( icon != null ) {
				XPMBitmap bitmap = new XPMBitmap( icon );
				writeStyle( "width", bitmap.getHeight());
				XPMBitmap.ColorInfo info = bitmap.getLineColorInfo();
				// if the line has two colors print dashes
				writeStyle( "color", "#" + FieldColor.getColorValue( info.mainColor ));
				// Dashes are written only when the icon has background pixels. 4 main and 2 back
				// pixels give "4,2".
				if( info.backPixels > 0 )
					writeStyle( "dashes", Long.toString( info.mainPixels ) + "," + Long.toString( info.backPixels ));
			}
		}
		// write text if available
		Layer layer = rule.layer.getRecord();
		if( layer != null && layer.textSize > 0 ) {
			writeText( layer );
			writeStyle( "text-offset", "line" );
		}
	}

	/**
	 * @param item rendering information
	 * @return associated icon, or null if missing
	 */
	private ImageIcon writeIcon(MapItem item) {
		ImageIcon icon = getIcon( item.icon );
		if( icon == null )
			return null;
		File src = new File( icon.getDescription() );
		File dst = new File( dir, src.getName() );
		// Copies the icon only when the copy is missing or older than the source.
		if( ! dst.exists() || src.lastModified() > dst.lastModified() ) {
			NopUtil.copyFile( src, dst );
		}
		writeStyle( "icon-image", "icons/" + dst.getName() );
		return icon;
	}

	/** writes a text description for a layer */
	private void writeText( Layer layer ) {
		// Layers without customization emit no text style, though the caller may still write a
		// text-offset.
		if( layer.customize.isEmpty() )
			return;
		writeStyle( "text", "name" );
		writeStyle( "text-color", "#" + FieldColor.getColorValue( layer.textColor ));
		writeStyle( "font-size", layer.textSize );
		if( layer.haloSize > 0 ) {
			writeStyle( "text-halo-color", "#" + FieldColor.getColorValue( layer.haloColor ));
			writeStyle( "text-halo-radius", layer.haloSize );
		}
	}

	/**
	 * Write a style definition.
	 * @param style style name
	 * @param value style value
	 */
	private void writeStyle( String style, long value ) {
		writeStyle( style, Long.toString( value ));
	}

	/**
	 * Write a style string definition.
	 * @param style style name
	 * @param value style string value
	 */
	private void writeStyle( String style, String value ) {
		line.append( style );
		line.append( ": " );
		line.append( value );
		line.append( "; " );
	}

	/**
	 * Tag and value are written verbatim inside the brackets.
	 */
	private void condition( String tag, String value ) {
		line.append( " [" );
		line.append( tag );
		line.append( "=" );
		line.append( value );
		line.append( "]" );
	}
	
	private void endElement( ) {
		line.append( " }\n" );
	}

	/**
	 * Returns the icon, preferring its _web variant if present.
	 * @param iconName file name
	 * @return the icon, or null if missing or damaged
	 */
	private ImageIcon getIcon( String iconName) {
		ImageIcon icon = FieldIcon.getIcon( iconName );
		// web version of the icon available
		File f = new File( icon.getDescription().replace( ".png", "_web.png"));
		if( f.exists() ) {
			icon = new ImageIcon( f.getPath());
		}
		// A width of 0 or less means the icon file is missing or could not be read.
		if( icon.getIconWidth() <= 0 ) {
			Log.error( "Missing or damaged Icon " + iconName );
			return null;
		}
		return icon;
	}
}
