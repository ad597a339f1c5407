/*
 * Handles long text fields whose content lives outside the data line, in the shared static
 * TextStore. The data line holds only a marker: store writes the text to storage and returns "1",
 * or "0" when the text is empty. load reads the text back from storage or, when DELAYED is set,
 * puts DELAYED_MARK in the field until readText is called. linkTo must run before load and store
 * for SAVE fields, because it computes the storage path.
 */
package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JTextArea;

import nop.ndsc.Record;

/** Fieldhandler for text values */
public class FieldText extends FieldBase
{
	/** Texts of Type FieldText will be stored in this instance of TextStore */
	public static TextStore storage = new TextStore();
	
	/**
	 * Storage location computed by linkTo for SAVE fields; it stays null for other fields.
	 */
	private String path;
	
	/**
	 * Placeholder held until readText replaces it; store skips writing while the placeholder is
	 * present, so the stored text is not overwritten by the marker.
	 */
	public static final String DELAYED_MARK = "[delayed]";
	
	/** Constructor
	 * @param name field name
	 * @param viewName name for GUI displays
	 * @param flags flags for handling of field data
	 * @see #flags */
	public FieldText( String name, String viewName, long flags )
	{
		super( name, viewName, flags | NO_LIST );
	}
	
	public FieldText( String name, String viewName )
	{
		this( name, viewName, 0 );
	}
	
	public void linkTo( Record rec ) throws NoSuchFieldException,
		IllegalAccessException
	{
		super.linkTo(rec);
		if( getFlag(SAVE) )
			path = storage.createPath( rec, name );
	}
	
	public void load( Record rec, String val ) throws IllegalAccessException
	{
		if( val == null ) return;
		// A quoted value is inline text; the quotes are stripped without decoding escapes, unlike
		// FieldString. An empty value or "0" leaves the field unchanged, and any other value, such
		// as "1", triggers a read.
		if( val.startsWith("\"") )
			accessor.set( rec, val.substring(1,val.length()-1) );
		else	if( val.length() > 0 && (!val.equals("0")) )
			{
				if( getFlag(DELAYED) )
					accessor.set( rec, DELAYED_MARK );
				else	readText(rec);
			}
	}
	
	public void readText( Record rec ) throws IllegalAccessException
	{
		accessor.set( rec, storage.readText( rec, name, path ) );
	}
	
	public String store( Record rec ) throws IllegalAccessException
	{
		String line = (String) accessor.get( rec );
		// Records with an id of zero or less get an empty column, and nothing is written to
		// storage.
		if( rec.id <= 0 )
			return "";
		else	if( line.length() > 0 )
			{
				if( (!getFlag(DELAYED)) || (!line.equals(DELAYED_MARK)) )
					storage.writeText( rec, name, line, path );
				return "1";
			}
			else
			{
				// Empty text removes the stored entry by field name and saves "0".
				storage.removeText(name);
				return "0";
			}
	}
	
	public void generatePbf( int index, StringBuilder proto,
		StringBuilder store, StringBuilder load )
	{
		// The proto holds only a bool flag. The generated save code calls this field's store
		// through the fields list so the text reaches storage, and the generated load code passes
		// "1" to load so the text is fetched from storage.
		proto.append( "\toptional bool " + name + " = " + index + ";\n" );
		store.append( "\t\tfields.get( " + index + " ).store( rec );\n" );
		store.append( "\t\tif( rec." + name + ".length() > 0 ) " +
			"builder.set" + capitalize(name) + "( true );\n" );
		load.append( "\t\tif( msg.has" + capitalize(name)+"() ) " +
			"fields.get( "+index+" ).load( rec, \"1\" );\n" );
	}
	
	public void getKey( Record rec, StringBuffer key, boolean numeric )
		throws IllegalAccessException
	{
		// key uses at most the first 20 characters of the text
		String text = (String)accessor.get(rec);
		key.append( text.substring(0,Math.min(20,text.length())) );
	}
	
	public void transferValue( Record rec, JDialog ed, Field editAccess )
		throws IllegalAccessException
	{
		JTextArea txt = (JTextArea) editAccess.get(ed);
		txt.setText( (String) renderValue(rec) );
		txt.setEditable( getFlag(EDIT) );
		// Word wrapping is turned on so long texts stay readable in the area.
		txt.setLineWrap(true);
		txt.setWrapStyleWord(true);
		txt.setCaretPosition(0);
	}
	
	public boolean transferValue( JDialog ed, Record rec, Field editAccess )
		throws IllegalAccessException
	{
		JTextArea txt = (JTextArea) editAccess.get(ed);
		accessor.set( rec, txt.getText() );
		// True only when the text is non-empty.
		return txt.getText().length() > 0;
	}
	
	protected Object getEmptyValue()
	{
		return "";
	}
}
