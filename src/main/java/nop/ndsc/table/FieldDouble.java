package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JTextField;

import nop.NopUtil;
import nop.ndsc.Record;

/**
 * This class represents a dobule field in the table which might be edited through a text control.
 *
 * @see nop.ndsc.Record
 */
public class FieldDouble
extends FieldBase
  {
    /**
     * Constructor
     */
    public FieldDouble( String fName, String vName, long flag )
      {
        // Double fields are always given FILTER, whatever flags are passed.
        super( fName, vName, flag | FILTER );
      }

    /**
     * Constructor
     */
    public FieldDouble( String fName, String vName )
      {
        this( fName, vName, 0 );
      }

    /**
     * get a key from the field
     */
    public void getKey( Record rec, StringBuffer key, boolean autoIncr )
    throws IllegalAccessException
      {
        NopUtil.formatDouble( accessor.getDouble( rec ), 14, key );
      }

    /**
     * get the value to be rendered
     */
    public Object renderValue( Record rec ) throws IllegalAccessException
      {
        Double val= (Double)accessor.get( rec );
        // With HIDE_ZERO a zero shows as an empty cell instead of 0.0.
        if( val.doubleValue() == 0 && getFlag( HIDE_ZERO ) ) return "";
        return val;
      }

    /**
     * Get the class of the object which would be rendered.
     */
    public Class getValueClass()
      {
        return Double.class;
      }

    /**
     * Transfer the value of this field from the table fields of the record to the editor.
     * This method is used for fields with a editable control.
     */
    public void transferValue( Record rec, JDialog form, Field acc )
    throws IllegalAccessException
      {
        JTextField txt= (JTextField)acc.get( form );
        txt.setText( accessor.get( rec ).toString() );
        txt.setEditable( getFlag( EDIT ) );
      }

    /**
     * Transfer the control value from the editor to the table fields of this record.
     * This method is used for fields with a editable control. The result is true,
     * if the new value is not zero.
     */
    public boolean transferValue( JDialog form, Record rec, Field acc )
    throws IllegalAccessException
      {
        JTextField txt= (JTextField)acc.get( form );
        double val= 0;
        // Empty text stores 0; non-numeric text throws NumberFormatException and leaves the field
        // unchanged.
        if( txt.getText().length() > 0 )
            val= Double.parseDouble( txt.getText() );
        accessor.setDouble( rec, val );
        return val != 0;
      }

    /**
     * This method performs the storage value generation from the internal format value
     * which is held in the record field.
     */
    public String store( Record rec )
      throws IllegalAccessException
      {
        return String.valueOf( accessor.getDouble( rec ) );
      }

    /**
     * Generate the snipplets for a datastoring
     */
    public void generatePbf( int idx, StringBuilder proto, StringBuilder store, StringBuilder load )
      {
        proto.append( "\toptional double " + name + " = " + idx + ";\n" );
        // The value is written only when it differs from ptt's value.
        store.append( "\t\tif( rec." + name + " != ptt." + name  + " ) builder.set" +capitalize( name ) + "( rec." + name + " );\n" );
        load.append( "\t\tif( msg.has" + capitalize( name ) + "() ) rec." + name + " = msg.get" + capitalize( name ) + "();\n" );
      }

    /**
     * This method performs the reverse operation to store, i.e. get external format from
     * stored format. If the string is null, do nothing.
     */
    public void load( Record rec, String val ) throws IllegalAccessException
      {
        if( val != null )
          {
            // A value in quotes has its first and last characters removed: "\"1.5\"" loads as 1.5.
            if( val.startsWith( "\"" ) ) val= val.substring( 1, val.length()-1 );
            accessor.setDouble( rec, Double.parseDouble( val ) );
          }
      }
}
