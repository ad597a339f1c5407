package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JTextField;

import nop.NopUtil;
import nop.ndsc.Record;
import nop.ndsc.data.DataObject;
import nop.ndsc.data.LDate;

/**
 * This class represents a date field in the table which might be edited through a date field control.
 *
 * @see nop.ndsc.Record
 */
public class FieldDate extends FieldObject
  {
    /**
     * Constructor
     */
    public FieldDate( String fName, String vName, long flag )
      {
        super( fName, vName, flag );
      }

    /**
     * Constructor
     */
    public FieldDate( String fName, String vName )
      {
        this( fName, vName, 0 );
      }

    /**
     * Get the key for index.
     */
    public void getKey( Record rec, StringBuffer key, boolean autoIncr )
    throws IllegalAccessException
      {
        // The date ID padded to 14 places serves as the index key.
        NopUtil.formatInt( ((DataObject)accessor.get( rec )).getID(), 14, key );
      }

    /**
     * Transfer the control value from the editor to the table fields of this record.
     * This method is used for fields with a editable control.
     */
    public boolean transferValue( JDialog form, Record rec, Field acc )
    throws IllegalAccessException
      {
        JTextField txt= (JTextField)acc.get( form );
        LDate date= (LDate)accessor.get( rec );
        date.set( txt.getText() );
        // True only when the date ID is non-zero after setting the text.
        return date.getID() != 0;
      }

    /**
     * Set the value of the date object from a long or a string
     */
    public void setValue( Record rec, Object value ) throws IllegalAccessException
      {
        // A Long is taken as a date ID; any other value must be a String, or the cast fails.
        if( value instanceof Long )
          setValue( rec, ((Long)value).longValue() );
        else
          ((LDate)accessor.get( rec )).set( (String)value );
      }

    /**
     * set the date field value
     */
    public void setValue( Record rec, long value ) throws IllegalAccessException
      {
        ((LDate)accessor.get( rec )).set( value );
      }
  }
