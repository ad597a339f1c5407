/*
 * Handles a record field that holds a mutable LTime object. Editing and setValue do not replace
 * the object; they parse the text into the existing instance through LTime.set. Keys use the
 * object's ID, formatted with width 14 by NopUtil.formatInt, and the numeric argument is not used.
 */
package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JTextField;

import nop.NopUtil;
import nop.ndsc.Record;
import nop.ndsc.data.DataObject;
import nop.ndsc.data.LTime;

/** Fieldhandler for time values */
public class FieldTime extends FieldObject
{
	public FieldTime( String name, String viewName, long flags )
	{
		super( name, viewName, flags );
	}
	
	public FieldTime( String name, String viewName )
	{
		super( name, viewName, 0 );
	}
	
	public void getKey( Record rec, StringBuffer key, boolean numeric )
		throws IllegalAccessException
	{
		NopUtil.formatInt( ((DataObject)accessor.get(rec)).getID(), 14, key );
	}
	
	public boolean transferValue( JDialog ed, Record rec, Field editAccess )
		throws IllegalAccessException
	{
		JTextField txt = (JTextField) editAccess.get(ed);
		((LTime) accessor.get(rec)).set( txt.getText() );
		return true;
	}
	
	public void setValue( Record rec, Object value )
		throws IllegalAccessException
	{
		((LTime) accessor.get(rec)).set( (String) value );
	}
}
