package nop.ndsc.table;

import java.awt.Color;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JDialog;

import nop.NopUtil;
import nop.ndsc.Record;
import nop.ndsc.editor.ColorSelector;

/**
 * This class handles a color field in the table.
 *
 * @see nop.ndsc.Record
 */
public class FieldColor extends FieldBase
  {
    /**
     * Constructor
     */
    public FieldColor( String fName, String vName, long flag )
      {
        super( fName, vName, flag );
      }

    /**
     * Constructor
     */
    public FieldColor( String fName, String vName )
      {
        this( fName, vName, 0 );
      }

    /**
     * get a key from the field
     */
    public void getKey( Record rec, StringBuffer key, boolean autoIncr )
    throws IllegalAccessException
      {
        // The key is the packed ARGB value formatted to width 6.
        NopUtil.formatInt( ((Color)accessor.get( rec )).getRGB(), 6, key );
      }

    /**
     * Get the class of the object which would be rendered.
     */
    public Class getValueClass()
      {
        return Color.class;
      }

    /**
     * get the object for rendering.
     */
    public Object renderValue( Record rec )
    throws IllegalAccessException
      {
        return accessor.get( rec );
      }

    /**
     * Transfer the value of this field from the table fields of the record to the editor.
     * This method is used for fields with a editable control.
     */
    public void transferValue( Record rec, JDialog form, Field acc )
    throws IllegalAccessException
      {
        ColorSelector col= (ColorSelector)acc.get( form );
        col.setColor( (Color)accessor.get( rec ) );
        col.setEnabled( getFlag( EDIT ) );
      }

    /**
     * Transfer the control value from the editor to the table fields of this record.
     * This method is used for fields with a editable control. The result is always true.
     */
    public boolean transferValue( JDialog form, Record rec, Field acc )
    throws IllegalAccessException
      {
        ColorSelector col= (ColorSelector)acc.get( form );
        accessor.set( rec, col.getColor() );
        return true;
      }

    /**
     * Return the control type for the editor
     */
    public JComponent getControl()
      {
        return new ColorSelector();
      }

    /**
     * This method performs the storage value generation from the internal format value
     * which is held in the record field.
     */
    public String store( Record rec )
      throws IllegalAccessException
      {
        // Stored as the signed decimal of getRGB, alpha included.
        return String.valueOf( ((Color)accessor.get( rec )).getRGB() );
      }

    /**
     * This method performs the reverse operation to store, i.e. get external format from
     * stored format. If the string is null, do nothing.
     */
    public void load( Record rec, String val ) throws IllegalAccessException
      {
        // Parsed as long, then cut to int, so the signed values written by store and unsigned ones
        // up to 0xFFFFFFFF both load; Color(int) ignores alpha, so a loaded color is always
        // opaque.
        if( val != null )
          accessor.set( rec, new Color( (int)Long.parseLong( val ) ) );
      }

    /**
     * Generate the snipplets for a datastoring
     */
    public void generatePbf( int idx, StringBuilder proto, StringBuilder store, StringBuilder load )
      {
        proto.append( "\toptional int32 " + name + " = " + idx + ";\n" );
        // The color is written only when it differs from ptt's value.
        store.append( "\t\tif( !rec." + name + ".equals( ptt." + name  + " ) ) builder.set" +capitalize( name ) + "( rec." + name + ".getRGB() );\n" );
        load.append( "\t\tif( msg.has" + capitalize( name ) + "() ) rec." + name + " = new Color( msg.get" + capitalize( name) + "());\n" );
      }
    /**
     * Return a string for the collor object.
     */
    static public String getColorValue( Color col )
      {
        return getColorValue( col.getRGB() );
      }
    /**
     * Return a string for the collor object.
     */
    static public String getColorValue( int col )
      {
        // Only the low 24 bits, zero-padded to six upper-case hex digits: Color(255,128,0) gives
        // "FF8000", pure blue gives "0000FF".
        String color= "000000" + Integer.toString( col & 0xFFFFFF, 16 );
        return color.substring( color.length() - 6, color.length() ).toUpperCase();
      }
  }
