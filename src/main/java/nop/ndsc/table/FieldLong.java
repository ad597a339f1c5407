/*
 * Numeric field held as a primitive long. It is edited in a JTextField, saved as decimal text and
 * mapped to a protobuf sint64. With HIDE_ZERO, a value of 0 shows as an empty string in both the
 * table and the editor.
 */
package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JTextField;

import nop.NopUtil;
import nop.ndsc.Record;

/**
 * Number field
 */
public class FieldLong extends FieldBase
{
	public FieldLong( String name, String viewName, long flags )
	{ super( name, viewName, flags | FILTER ); }
	
	public FieldLong( String name, String viewName )
	{ this( name, viewName, 0 ); }

	/**
	 * Formats the value through NopUtil.formatInt with 14 as its size argument; numeric is
	 * ignored.
	 */
	public void getKey( Record rec, StringBuffer key, boolean numeric ) throws IllegalAccessException
	{ NopUtil.formatInt( accessor.getLong( rec ), 14, key ); }

	public Object renderValue( Record rec )  throws IllegalAccessException
	{
		Long val = (Long) accessor.get( rec );
		if( val == 0 && getFlag( HIDE_ZERO ) )
			return "";
		else return val;
	}
	public Class getValueClass()
	{ return Long.class; }
	
	public void transferValue( Record rec, JDialog ed, Field editAccess ) throws IllegalAccessException
	{
		JTextField txt = (JTextField) editAccess.get( ed );
		Long val = (Long) accessor.get( rec );
		if( val == 0 && getFlag( HIDE_ZERO ) )
			txt.setText( "" );
		else txt.setText( val.toString() );
		
		txt.setEditable( getFlag( EDIT ) );
	}

	/**
	 * Blank text stores 0. Returns false only when the stored value is 0 and the text field is
	 * both enabled and editable, so "  " in an editable field gives false while a read-only field
	 * always gives true. Non-numeric text throws NumberFormatException from Long.parseLong.
	 */
	public boolean transferValue( JDialog ed, Record rec, Field editAccess ) throws IllegalAccessException
	{
		JTextField txt = (JTextField) editAccess.get( ed );
		long val = 0;
		if( txt.getText().trim().length() > 0 ) val = Long.parseLong( txt.getText().trim() );
		accessor.setLong( rec, val );

		return val != 0 || !txt.isEnabled() || !txt.isEditable();
	}
	
	public String store( Record rec ) throws IllegalAccessException
	{ return String.valueOf( accessor.getLong( rec ) ); }
	
	/**
	 * null leaves the field unchanged. One surrounding pair of quotes is stripped, so "\"42\""
	 * loads 42. Unparsable text prints a message to standard output and stores 0.
	 */
	public void load( Record rec, String val ) throws IllegalAccessException
	{
		if( val != null )
		{
			long l = 0;
			try {
				if( val.charAt( 0 ) == '\"' ) 
					val = val.substring( 1, val.length() - 1 );
				l = Long.parseLong( val );
			} catch( NumberFormatException e ) {
				System.out.println( "invalid data in field " + name );
			}
			accessor.setLong( rec, l );
		}
	}
	
	/**
	 * The generated store code writes the value only when it differs from ptt's, and the load code
	 * assigns it only when the message has it.
	 */
	public void generatePbf( int index, StringBuilder proto, StringBuilder store, StringBuilder load )
	{
		proto.append( "\toptional sint64 " + name + " = " + index + ";\n" );
		store.append( "\t\tif( rec." + name + " != ptt." + name + " ) builder.set" + capitalize( name ) + "( rec." + name + " );\n" );
		load.append( "\t\tif( msg.has" + capitalize( name ) + "() ) rec." + name + " = msg.get" + capitalize( name ) + "();\n" );
	}
}
