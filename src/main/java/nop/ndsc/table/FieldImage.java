/*
 * Choice field whose editor is an ImageComboBox and whose table cell is the ChoiceImage's image.
 * The combo is filled on the first transfer only; later transfers just reselect it and set whether
 * it is enabled.
 */
package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JDialog;

import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceImage;
import nop.ndsc.data.ChoiceImageDef;
import nop.ndsc.editor.ImageComboBox;

/**
 * Choice field displayed as an image.
 */
public class FieldImage extends FieldChoice
{
	public FieldImage( String name, String viewName, long flags ) { super( name, viewName, flags ); }

	public FieldImage( String name, String viewName ) { super( name, viewName ); }

	public void transferValue( Record rec, JDialog ed, Field editAccess ) throws IllegalAccessException
	{
		ImageComboBox cb = (ImageComboBox) editAccess.get( ed );
		
		// fill the combo box only once
		if( cb.getItemCount() < 1 )
		{
			cb.setChoice( ((ChoiceImageDef) target.getDefinition()) );
			cb.setModel(((Choice) accessor.get( rec ))
					.getComboBoxModel() );
			cb.setEditable( false );
		}
		// The choice ID is used directly as the combo index, so IDs must match model positions;
		// for example, ID 3 selects the fourth item.
		cb.setSelectedIndex( (int) ((Choice) accessor.get( rec )).getID() );
		cb.setEnabled( getFlag( EDIT ) );
		attachListener( ed, cb );
	}
	
	public Object renderValue( Record rec ) throws IllegalAccessException
	{ return ((ChoiceImage)accessor.get( rec )).getImage(); }
	
	public JComponent getControl()
	{ return new ImageComboBox(); }
}
