package nop.ndsc.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

import nop.Log;
import nop.ndsc.Editor;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;

/**
 * This class represents a complex datatype in a field of a table.<p>
 * In the table it is stated in the field like an external ID like e.g. id, source or group.
 * Therefore in idsCommand Interpreter, view and index the field is handled like a long field.
 * <p>
 * <b>Contract of the Data Fields</b><br>
 * - The table fields of the record are loaded by the unmodified Java native mechanism
 * in internal format. They get no formatting. The internal format is the only format
 * in which the value appears in a global table.<br>
 * - All references between fields or operations rely on the internal format.
 * They are exclusively to be executed with the internal format.<br>
 * - The fields appear with other formats only to the user.<br>
 */
public class FieldChoice extends FieldObject implements ActionListener
  {
    /** The target field in the record */
    protected Choice target;
    /** the very first call (for some initializations */
    private boolean firstCall= true;
    /** the record editor for full data record access */
    private Editor editor;

    /**
     * Constructor
     */
    public FieldChoice( String name, String viewName, long flags )
      {
        // Choice fields are always given FILTER, whatever flags are passed.
        super( name, viewName, flags | FILTER );
      }
    /**
     * Constructor
     */
    public FieldChoice( String name, String viewName )
      {
        this( name, viewName, 0 );
      }

    /**
     * Link the field with the property of a record.
     */
    public void linkTo( Record rec )
    throws NoSuchFieldException, IllegalAccessException
      {
        super.linkTo( rec );
        target= (Choice)accessor.get( rec );
      }

    /**
     * Transfer the value of this field from the table fields of the record to the editor.
     * This method is used for fields with a editable control.
     */
    public void transferValue( Record rec, JDialog form, Field acc )
    throws IllegalAccessException
      {
        Object obj= acc.get( form );
        if( obj instanceof JComboBox )
          {
            JComboBox cb= (JComboBox)obj;
            // The combo model is installed only while the combo is empty, so a reused combo keeps
            // its items.
            if( cb.getItemCount() < 1 )
              {
                cb.setModel( ((Choice)accessor.get( rec )).getComboBoxModel() );
                cb.setEditable( false );
              }
            // The choice ID is used as the combo index, so IDs must match item positions; -1
            // clears the selection.
            cb.setSelectedIndex( (int)((Choice)accessor.get( rec )).getID() );
            attachListener( form, cb );
          }
        else
          {
            JTextField txt= (JTextField)obj;
            txt.setText( (String)renderValue( rec ) );
            txt.setEditable( false );
          }
      }

    /**
     * Attach the listener once, if the editor is known and the field is a master.
     */
    protected void attachListener( JDialog ed, JComboBox cb )
      {
        // Runs only once, and only for an Editor form; a first call from another dialog leaves
        // firstCall set, so a later Editor can still attach.
        if( firstCall && (ed instanceof Editor) )
          {
            editor= (Editor)ed;
            // The listener is added only for ACTION fields, which drive changes in other fields of
            // the editor.
            if( getFlag( ACTION ) )
              cb.addActionListener( this );
            firstCall= false;
          }
      }

    /**
     * Transfer the control value from the editor to the table fields of this record.
     * This method is used for fields with a editable control. The result is always true.
     */
    public boolean transferValue( JDialog form, Record rec, Field acc )
    throws IllegalAccessException
      {
        JComboBox cb= (JComboBox)acc.get( form );
        ((Choice)accessor.get( rec )).set( cb.getSelectedIndex() );
        return true;
      }

    /**
     * Set the value to a choice object
     */
    public void setValue( Record rec, Object value ) throws IllegalAccessException
      {
        ((Choice)accessor.get( rec )).set( ((Long)value).longValue() );
      }

    /**
     * Get the value from a record
     */
    public Object getValue( Record rec ) throws IllegalAccessException
      {
        return new Long( ((Choice)accessor.get( rec )).getID() );
      }

    public ComboBoxModel getComboBoxModel()
      {
        // target is set by linkTo(Record), which must have run first.
        return target.getComboBoxModel();
      }


    /**
     * Return the control type for the editor
     */
    public JComponent getControl()
      {
        return new JComboBox();
      }

    /**
     * react on an action in the combo master
     */
    public void actionPerformed( ActionEvent ae )
      {
        // editor is set only by attachListener, and this listener is added only there.
        if( editor.isVisible() && getFlag( ACTION ) )
          {
            try
              {
                // The new choice is written into the editor's record before selectionChanged, so
                // dependent fields see the new value.
                transferValue( editor, editor.getRecord() );
                editor.selectionChanged( name, (JComponent)ae.getSource(), editor.getRecord() );
              }
            catch( Exception ex )
              {
                Log.fileLog( "processing change of choice value", ex );
              }
          }
      }
  }
