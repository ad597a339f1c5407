package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import nop.ndsc.Editor;
import nop.ndsc.Record;
import nop.ndsc.data.Bits;
import nop.ndsc.editor.BitsBar;

/**
 * A field object which represents Bits values.<p>
 * In the table it is stated in the field like an external ID like e.g. id, source or group.
 * Therefore in idsCommand Interpreter, view and index the field is handled like a long field.
 * <p>
 * The value which is stored in the record is of type Bits.
 */
public class FieldBits extends FieldObject
  {
    /** The target field in the record */
    protected Bits target;
    /** the very first call (for some initializations */
    private boolean firstCall= true;
    /** the record editor for full data record access */
    private Editor editor;

    /**
     * Constructor
     */
    public FieldBits( String name, String viewName, long flags )
      {
        // Bits fields are always given FILTER, whatever flags are passed.
        super( name, viewName, flags | FILTER );
      }
    /**
     * Constructor
     */
    public FieldBits( String name, String viewName )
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
        // target holds the Bits object present in the record at link time.
        target= (Bits)accessor.get( rec );
      }

    /**
     * Transfer the value of this field from the table fields of the record to the editor.
     * This method is used for fields with a editable control.
     */
    public void transferValue( Record rec, JDialog form, Field acc )
    throws IllegalAccessException
      {
        Object obj= acc.get( form );
        boolean bar= obj instanceof BitsBar;
        if( bar ) ((BitsBar)obj).setBits( (Bits)accessor.get( rec ) );
        else if( obj instanceof JList )
          {
            JList lst= (JList)obj;
            // The list model is filled only while the list is empty, so a reused list keeps its
            // model and selection mode.
            if( lst.getModel().getSize() < 1 )
              {
                lst.setModel( ((Bits)accessor.get( rec )).getListModel() );
                lst.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
              }
            long value= ((Bits)accessor.get( rec )).getID();
            lst.clearSelection();
            long bit= 1;
            // The list model must be a DefaultListModel.
            int max=((DefaultListModel)lst.getModel()).size();
            // Bit i of the ID selects list row i: the value 5 (binary 101) selects rows 0 and 2.
            for( int i= 0; i < max; i++ )
              {
                if( (value & bit) > 0 ) lst.addSelectionInterval( i, i );
                bit<<= 1;
              }
          }
        else
          {
            JTextField txt= (JTextField)obj;
            txt.setText( (String)renderValue( rec ) );
            txt.setEditable( false );
          }
      }

    /**
     * Transfer the control value from the editor to the table fields of this record.
     * This method is used for fields with a editable control. The result is always true.
     */
    public boolean transferValue( JDialog form, Record rec, Field acc )
    throws IllegalAccessException
      {
        Object obj= acc.get( form );
        // A BitsBar control is not read back here; the result is still true.
        if( obj instanceof BitsBar ) return true;
        JList lst= (JList)obj;
        long value= 0;
        long bit= 1;
        int max=((DefaultListModel)lst.getModel()).size();
        // Selected row i sets bit i: rows 0 and 2 give 5.
        for( int i= 0; i < max; i++ )
          {
            if( lst.isSelectedIndex( i ) ) value|= bit;
            bit<<= 1;
          }
        ((Bits)accessor.get( rec )).set( value );
        return true;
      }

    /**
     * Set the value to a bits object
     */
    public void setValue( Record rec, Object value ) throws IllegalAccessException
      {
        ((Bits)accessor.get( rec )).set( ((Long)value).longValue() );
      }

    /**
     * Get the value from a record
     */
    public Object getValue( Record rec ) throws IllegalAccessException
      {
        return new Long( ((Bits)accessor.get( rec )).getID() );
      }

    /**
     * Render the value of this field from the table fields of the record
     * to a value readable by the tableview model, if the records has
     * changed or not.
     */
    public Object renderValue( Record rec ) throws IllegalAccessException
      {
        Bits bits= (Bits)accessor.get( rec );
        // With icons the Bits object itself goes to the renderer; otherwise its get() result is
        // shown.
        if( bits.getDefinition().hasIcons() ) return bits;
        else return bits.get();
      }

    /**
     * Return the control type for the editor
     */
    public JComponent getControl()
      {
        return new JList();
      }
  }
