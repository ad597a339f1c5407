/*
 * Base for fields whose record member is a DataObject identified by a long ID. Saving, loading and
 * protobuf code work on the ID as an int64, while display, editing and non-numeric keys use the
 * object's get() value.
 */
package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JTextField;

import nop.Log;
import nop.NopUtil;
import nop.ndsc.Record;
import nop.ndsc.data.DataObject;

/**
 * common base class for fields holding a DataObject
 */
public abstract class FieldObject extends FieldBase
{
	public FieldObject( String name, String vName, long flag )
	{ super( name, vName, flag ); }
	
	/**
	 * null is ignored; text that is not a decimal long makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public void load( Record rec, String val ) throws IllegalAccessException
	{
		if( val != null )
			((DataObject)accessor.get( rec )).set( Long.parseLong( val ) );
	}
	
	public String store( Record rec ) throws IllegalAccessException
	{ return String.valueOf( ((DataObject)accessor.get( rec )).getID() ); }
	
	public void generatePbf( int index, StringBuilder proto, StringBuilder store, StringBuilder load )
	{
		proto.append( "\toptional int64 " + name + " = " + index + ";\n" );
		// Whether the value differs from ptt's is tested with equals, and the ID is what gets
		// written.
		store.append( "\t\tif( !rec." + name + ".equals( ptt." + name + " ) ) builder.set" + capitalize( name ) + "( rec." + name + ".getID() );\n" );
		load.append( "\t\tif( msg.has" + capitalize( name ) + "() ) rec." + name + ".set( msg.get" + capitalize( name ) + "());\n" );
	}
	
	/**
	 * Numeric keys format the ID through NopUtil.formatInt with size 10; otherwise get() is
	 * appended as it is.
	 */
	public void getKey( Record rec, StringBuffer key, boolean numeric ) throws IllegalAccessException
	{
		if( numeric )
			NopUtil.formatInt( ((DataObject)accessor.get( rec )).getID(), 10, key );
		else key.append( ((DataObject)accessor.get( rec )).get() );
	}

	public Object renderValue( Record rec ) throws IllegalAccessException
	{
		DataObject object = (DataObject) accessor.get( rec );
		if( getFlag( HIDE_ZERO ) && object.isEmpty() )
			return "";
		else return object.get();
	}
	
	public void transferValue( Record rec, JDialog ed, Field editAccess ) throws IllegalAccessException
	{
		JTextField txt = (JTextField) editAccess.get( ed );
		// The cast requires renderValue to return a String.
		txt.setText( (String) renderValue( rec ) );
		txt.setEditable( getFlag( EDIT ) );
	}
	
	public Object getValue( Record rec ) throws IllegalAccessException
	{ return ((DataObject)accessor.get( rec )).get(); }
	
	/**
	 * Replaces the record's DataObject with its clone(). A failure is only logged and leaves the
	 * old object in place.
	 */
	public void copy( Record rec )
	{
		try
		{ accessor.set( rec, ((DataObject)accessor.get( rec )).clone() ); }
		catch( Exception ex ) { Log.fileLog( "Error cloning " + viewName, ex ); }
	}
}
