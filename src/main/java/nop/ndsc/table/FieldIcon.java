/*
 * Icon field that stores an image file name as text, edits it through an IconSelector and renders
 * it as an ImageIcon. The static icon store directory is shared by every instance, so setIconStore
 * has to run before renderValue or getIcon resolve names against it.
 */
package nop.ndsc.table;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

import nop.ndsc.Record;
import nop.ndsc.editor.IconSelector;

/**
 * Icon field: holds an image file name relative to the icon store.
 */
public class FieldIcon extends FieldString
{
	private static String iconStore;
	
	public FieldIcon( String name, String viewName, long flags )
	{ super( name, viewName, flags | FILTER ); }
	
	public FieldIcon( String name, String viewName )
	{ this( name, viewName, 0 ); }

	/**
	 * Shows the stored name in the selector, which is disabled unless the EDIT flag is set.
	 */
	public void transferValue( Record rec, JDialog ed, Field editAccess ) throws IllegalAccessException
	{
		IconSelector txt = (IconSelector) editAccess.get( ed );
		txt.setText( (String) getValue( rec ) );
		txt.setEnabled( getFlag( EDIT ) );
	}
	
	/**
	 * Writes the selector text back. Returns true only for a non-empty name, so "" gives false.
	 */
	public boolean transferValue( JDialog ed, Record rec, Field editAccess ) throws IllegalAccessException
	{
		IconSelector txt = (IconSelector) editAccess.get( ed );
		accessor.set( rec, txt.getText() );
		return txt.getText().length() > 0;
	}
	
	public static void setIconStore( String iconStore ) { FieldIcon.iconStore = iconStore; }
	
	public static String getIconStore() { return iconStore; }
	
	public Object renderValue( Record rec ) throws IllegalAccessException
	{ return getIcon( (String) accessor.get( rec ) ); }

	/**
	 * Resolves the name against the icon store using File(parent, child).
	 */
	public static ImageIcon getIcon( String fileName )
	{ return new ImageIcon( new File( iconStore, fileName ).getPath() ); }
}
