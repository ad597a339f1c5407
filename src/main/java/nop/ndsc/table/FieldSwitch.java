/*
 * Handles a boolean record field: it is stored as "1" or "0", loaded leniently from its first
 * character, and shown as a JCheckBox. When the ACTION flag is set, clicks can be passed on to the
 * editor so it reacts at once. The first transferValue into an Editor stores that editor and
 * registers this handler as the box's listener, and actionPerformed relies on that stored editor.
 */
package nop.ndsc.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;

import nop.Log;
import nop.ndsc.Editor;
import nop.ndsc.Record;

/** Fieldhandler for boolean values */
public class FieldSwitch extends FieldBase implements ActionListener
{
	/** Constructor
	 * @param name field name
	 * @param viewName name for GUI displays
	 * @param flags flags for handling of field data
	 * @see #flags */
	public FieldSwitch( String name, String viewName, long flags )
	{
		super( name, viewName, flags | FILTER );
	}
	
	public FieldSwitch( String name, String viewName )
	{
		this( name, viewName, 0 );
	}
	
	public void load( Record rec, String val )
		throws IllegalAccessException
	{
		if( val != null )
		{
			char bit = val.toLowerCase().charAt(0);
			// Only a first character of space, '0', 'f' or 'n' (any case) reads as false; anything
			// else, such as "1", "true" or "yes", reads as true.
			accessor.setBoolean( rec, " 0fn".indexOf(bit) < 0 );
		}
	}
	
	public void getKey( Record rec, StringBuffer key, boolean numeric )
		throws IllegalAccessException
	{
		// True gives the key " " and false gives "f", so true sorts before false because space
		// precedes 'f'.
		if( accessor.getBoolean( rec ) )
			key.append( " " );
		else	key.append( "f" );
	}
	
	public String store( Record rec ) throws IllegalAccessException
	{
		if( accessor.getBoolean( rec ) )
			return "1";
		return "0";
	}
	
	public void generatePbf( int index, StringBuilder proto,
		StringBuilder store, StringBuilder load )
	{
		proto.append( "\toptional int64 " + name + " = " + index + ";\n" );
		// The generated save code writes the value only when it differs from the prototype's, as 1
		// or 0 in an int64. The generated load code treats any nonzero value as true.
		store.append( "\t\tif( rec." + name + " != ptt." + name + " ) " +
			"builder.set" + capitalize(name) + "( rec." + name + " ? 1 : 0 );\n" );
		load.append( "\t\tif( msg.has" + capitalize(name)+"() ) " +
			"rec." + name + " = (msg.get" + capitalize(name) + "() != 0);\n" );
	}
	
	public Class getValueClass()
	{
		return Boolean.class;
	}
	
	public void transferValue( Record rec, JDialog ed, Field editAccess )
		throws IllegalAccessException
	{
		JCheckBox cb = (JCheckBox) editAccess.get(ed);
		cb.setSelected( accessor.getBoolean( rec ) );
		cb.setEnabled( getFlag(EDIT) );
		
		// firstCall and editor are inherited state. Because the setup runs once, later calls do
		// not add the listener again, which would otherwise cause duplicate events.
		if( firstCall && ed instanceof Editor )
		{
			editor = (Editor) ed;
			if( getFlag(ACTION) )
				cb.addActionListener(this);
			firstCall = false;
		}
		
	}
	
	public boolean transferValue( JDialog ed, Record rec, Field editAccess )
		throws IllegalAccessException
	{
		JCheckBox cb = (JCheckBox) editAccess.get(ed);
		accessor.setBoolean( rec, cb.isSelected() );
		// Always true, because a checkbox always holds a valid value.
		return true;
	}
	
	/** Return instances of JCheckBox.
	 * return instance of JCheckBox */
	public JComponent getControl()
	{
		return new JCheckBox();
	}
	
	public void actionPerformed( ActionEvent ae )
	{
		// Events are ignored while the editor is hidden. Otherwise the dialog values are copied
		// into the record, and the editor is told which field changed, with the checkbox as the
		// source; failures are logged, not thrown.
		if( editor.isVisible() && getFlag( ACTION ) )
		{
			try
			{
				transferValue( editor, editor.getRecord() );
				editor.selectionChanged( name,
					(JComponent) ae.getSource(), editor.getRecord() );
			}
			catch( Exception ex )
			{
				Log.fileLog( "processing change of checkbox", ex );
			}
		}
	}
}
