/*
 * Writes three PHP pages for the map key, each an HTML table of the map items whose mapkey value
 * falls in that page's thousand-block. Items are laid out column by column. Each item has one cell
 * showing a colour swatch or image and one cell with a translatable description. Images are copied
 * from the icon store into the output directory unless a manual replacement already exists there.
 */
package nop.osmc.generator.simple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.View;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldIcon;
import nop.ndsc.view.Condition;
import nop.osmc.MapComposer;
import nop.osmc.edit.Customization;
import nop.osmc.edit.MapItem;
import nop.osmc.edit.TopoClass;

/**
 * Generates the map key for the items database
 *
 */
public class Mapkey {

	/**
	 * The pages and copied images are written here; the img tags reference the images through the
	 * relative mapkey/ prefix.
	 */
	File path = new File( "d:\\Maps\\rwk_www\\mapkey\\");
	// pages: page number, column count
	public void generate() {
		// Pages 1 and 3 get two item columns and page 2 gets three.
		generatePage( 1, 2 );
		generatePage( 2, 3 );
		generatePage( 3, 2 );
	}
	
	private void generatePage( int page, int colCount ) {
		View<MapItem> items = MapComposer.mi;
		items.clearFilter();
		// Page p selects mapkey values bounded by (p-1)*1000+1 and p*1000-1, so page 2 uses 1001
		// and 1999 as its bounds.
		items.addFilter( "mapkey", Condition.GREATER, ( page - 1 ) * 1000 + 1 );
		items.addFilter( "mapkey", Condition.LESS, page * 1000 - 1 );
		items.setIndex( 8 );
		// calculate column lengths
		int colsp = (int) Math.ceil( items.size() / (double)colCount );
		try {
			PrintWriter	out = new PrintWriter( new OutputStreamWriter(new FileOutputStream( new File( path, "page" + page + ".php" )), "UTF-8"));
			out.println( "<table>" );
			for( int row = 0; row < colsp; row++ ) {
				out.println( "<tr>" );
				for( int col = 0; col < colCount; col++ ) {
					// Items run down each column first. With 7 items and 3 rows, row 0 shows items
					// 0, 3 and 6, and row 2 column 2 would be index 8, which becomes empty cells.
					int index = row + col * colsp;
					if( index < items.size()) {
						MapItem item = items.goTo( index );
						boolean filledArea = item.topo.getID() == TopoClass.POLYGON &&
								item.customize.getID() != Customization.ICON;
						File preview;
						File icon;
						if( filledArea ) {
							out.print( "\t<td style=\"padding:1px; \" >" );
							out.print( "<p style=\"width: 32; height:32; background-color:" );
							out.print( FieldColor.getColorValue( item.frontColor ));
							out.print( "\"/>" );
						} else {
							// Icon items prefer the _web variant from the icon store. Other items
							// use a rendered preview named after the item id.
							if( item.customize.getID() == Customization.ICON ) {
								// use web version if available
								preview = new File( FieldIcon.getIconStore(), item.icon );
								File webVersion = new File( FieldIcon.getIconStore(), item.icon.replace( ".png", "_web.png" ));
								if( webVersion.exists() )
									preview = webVersion;
								icon = new File( path, item.icon );
							} else {
								preview = new File( new File( FieldIcon.getIconStore(), "previews" ), "item" + item.id + ".png" );
								icon = new File( path, "item" + item.id + ".png" );
							}
							// replace image by manual one if available
							File manual = new File( path, preview.getName().replace( ".png", "_man.png" ));
							if( manual.exists() ) {
								icon = manual;
							} else if( ! icon.exists() || preview.length() != icon.length()) {
								NopUtil.copyFile( preview, icon );
							}
							out.print( "\t<td style=\"padding:1px;\">" );
							out.print( " <img src=\"mapkey/" );
							out.print( icon.getName() );
							out.print( "\" />" );
						}
						out.println( "</td>" );
						// The description cell calls tText with the key mapkey.item plus the id
						// and the escaped tooltip. Backslashes are doubled before quotes are
						// escaped, so the added backslashes are not doubled again.
						out.print( "\t<td style=\"padding:5px; font-size: 0.8em;\">" );
						// get description header
						out.print( "<?php tText( 'mapkey.item" + item.id + "', '" );
						// escape for the single quoted PHP string
						out.print( item.tooltip == null ? null : item.tooltip.replace( "\\", "\\\\" ).replace( "'", "\\'" ));
						out.print( "' ); ?>" );
						out.println( "</td>" );
					} else {
						// Positions past the last item still get both cells, which keeps the table
						// rectangular.
						out.println( "\t<td/><td/>" );
					}
				}
				out.println( "</tr>" );
			}
			out.println( "</table>" );
			out.close();
		} catch( IOException e ) {
			Log.log( "creating map key", e );
		}
	}

}
