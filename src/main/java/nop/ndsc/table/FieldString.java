/*
 * Converts a record's String field to and from four forms: a quoted one-line text value, a text
 * component in an editor dialog, a sort key, and generated protocol-buffer code. store escapes
 * quotation marks and line breaks so the value stays inside one comma-separated data line, and
 * load reverses that mapping.
 */
package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import nop.ndsc.Record;

/** Fieldhandler for string values, strings are saved in double quotation marks,
 * inside of the string all line breaks are replaced by '¹' and all quotation marks
 * by '„' */
public class FieldString extends FieldBase
{
	/** Constructor
	 * @param name field name
	 * @param viewName name for GUI displays
	 * @param flags flags for handling of field data
	 * @see #flags */
	public FieldString( String name, String viewName, long flags )
	{
		// FILTER is ORed into the caller's flags, so every string field carries it whatever flags
		// are passed.
		super( name, viewName, flags | FILTER );
	}
	
	public FieldString( String name, String viewName )
	{
		this( name, viewName, 0 );
	}
	
	public void getKey( Record rec, StringBuffer key, boolean numeric )
		throws IllegalAccessException
	{
		// The raw value is appended unchanged and the numeric argument is ignored, so string keys
		// sort by character.
		key.append( (String) accessor.get(rec) );
	}
	
	public void transferValue( Record rec, JDialog ed, Field editAccess )
		throws IllegalAccessException
	{
		JTextComponent txt = (JTextComponent) editAccess.get(ed);
		// A formatted field gets the rendered object through setValue so that its formatter
		// handles it; other components get plain text.
		if( txt instanceof JFormattedTextField )
			((JFormattedTextField)txt).setValue( renderValue( rec ) );
		else	txt.setText( (String) renderValue( rec ) );
		// Editability is set from the EDIT flag each time the dialog is filled.
		txt.setEditable( getFlag(EDIT) );
		// Text areas are scrolled back to the start, so a long value opens at its first line.
		if( txt instanceof JTextArea )
			txt.setCaretPosition(0);
	}
	
	public boolean transferValue( JDialog ed, Record rec, Field editAccess )
		throws IllegalAccessException
	{
		JTextComponent txt = (JTextComponent) editAccess.get(ed);
		String string = txt.getText();
		accessor.set( rec, string );
		
		// Returns false only for an empty text in an enabled, editable component; a disabled or
		// read-only component is accepted even when empty.
		return
			string.length() > 0 ||
			(!txt.isEnabled()) ||
			(!txt.isEditable());
	}
	
	public String store( Record rec ) throws IllegalAccessException
	{
		StringBuilder txt = new StringBuilder((String)accessor.get(rec));
		// The loop runs backwards so that deleteCharAt never shifts characters not yet visited.
		// Example: "a\r\nb" becomes "a¹b" and is stored as "\"a¹b\"".
		for( int i = txt.length()-1; i >= 0; i-- )
		{
			switch( txt.charAt(i) )
			{
			case '"':	txt.setCharAt(i,'„'); break;
			case '\n':	txt.setCharAt(i,'¹'); break;
			// Carriage returns are dropped, so CRLF and LF line ends both load back as a single
			// '\n'.
			case '\r':	txt.deleteCharAt(i);
			}
		}
		// The surrounding quotes let Header.tokenize find the end of the value even when it
		// contains commas.
		txt.insert( 0, '"' );
		txt.append( '"' );
		return txt.toString();
	}
	
	public void load( Record rec, String val ) throws IllegalAccessException
	{
		if( val == null ) return;
		StringBuilder txt = new StringBuilder(val);
		// Only a value that starts with a quote has its first and last characters removed; an
		// unquoted value is decoded as it stands.
		if( txt.charAt(0) == '"' )
		{
			txt.deleteCharAt( txt.length()-1 );
			txt.deleteCharAt(0);
		}
		for( int i = txt.length()-1; i >= 0; i-- )
		{
			switch( txt.charAt(i) )
			{
			// This reverses store's mapping; carriage returns removed by store are not restored.
			case '„':	txt.setCharAt(i,'"'); break;
			case '¹':	txt.setCharAt(i,'\n'); break;
			}
		}
		accessor.set( rec, txt.toString() );
	}
	
	protected Object getEmptyValue()
	{
		return "";
	}
	
	public void generatePbf( int index, StringBuilder proto,
		StringBuilder store, StringBuilder load )
	{
		// The generated save code sets the field only when it is non-empty, and the generated load
		// code copies it only when present, so an absent value keeps the prototype's value.
		proto.append( "\toptional string " + name + " = " + index + ";\n" );
		store.append( "\t\tif( rec." + name + ".length() > 0 ) " +
			"builder.set" + capitalize(name) + "( rec." + name + " );\n" );
		load.append( "\t\tif( msg.has" + capitalize(name)+"() ) " +
			"rec." + name + " = msg.get" + capitalize(name) + "();\n" );
	}
}
