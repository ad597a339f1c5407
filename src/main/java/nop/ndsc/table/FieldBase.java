package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

import nop.Log;
import nop.gui.Lang;
import nop.ndsc.Editor;
import nop.ndsc.Record;

/**
 * This class represents a column field in a table. The Field-Class
 * knows the name of the field. In case of being visible in a table view
 * it also stores a view name. This allows to use e.g. capital characters
 * for fieldnames independent of how the field of the table is named.<p>
 * The field class is linked to the Record object which is member of the
 * table. The field class executes all actions which are to be executed in
 * code and not only to store a value to the field. The Record object serves
 * just as a value container. This way all value manulatons are under the
 * control of the field class which allows to react on each value change.
 *
 * @see nop.ndsc.Record
 */
abstract public class FieldBase implements FieldFlags, Cloneable
  {
    /** The element of the field */
    protected String name;
    /** The view name of the field */
    protected String viewName;
    /** The flag for the treatement of the field */
    protected long flags;
    /** Data access association to in fact record array */
    protected Field accessor;
    /** Data access association to the edit control of the editor */
    protected Field editAccessor;
    /** the very first call (for some initializations */
    protected boolean firstCall;
    /** Is the link maintained just at link time to the record or is the field updated from views too? */
    protected boolean lateLink;
    /** the record editor for full data record access */
    protected Editor editor;

    /**
     * Constructor
     */
    public FieldBase( String fName, String vName, long flag )
      {
        name= fName;
        viewName= vName;
        // A field without a view name is allowed only with NO_SHOW, and it is then also kept out
        // of the lister with NO_LIST.
        if( viewName == null )
          {
            if( (flag & NO_SHOW) == 0 )
              throw new IllegalArgumentException( "Missing visible field name for " + name );
            flag|= NO_LIST;
          }
        // The low eight flag bits are stored inverted, so a bit passed in as set reads back as
        // clear through getFlag, and the reverse; higher bits are kept as given.
        flags= flag ^ 0xFF;
        accessor= null;
        editAccessor= null;
        firstCall= true;
        lateLink= false;
      }

    /**
     * Link the field with the property of a record.
     */
    public void linkTo( Record rec )
    throws NoSuchFieldException, IllegalAccessException
      {
        // getField finds only public fields, so the record must declare the field public under
        // exactly this name.
        accessor= rec.getClass().getField( name );
        // accessor is set first because setValue uses it; a null record field is filled with the
        // type's empty value.
        if( accessor.get( rec ) == null )
          setValue( rec, getEmptyValue() );
      }

    /**
     * Link the field with a control of the editor.
     */
    public void linkTo( Editor edit )
    throws NoSuchFieldException, IllegalAccessException
      {
        // Needed before the two-argument transferValue calls, which use editAccessor.
        editAccessor= edit.getClass().getField( name );
      }

    /**
     * Abfrage des Field-Flags für eine Spalte in der View oder vor der Speicherung
     * bzw der Format für den Editordialog
     */
    public boolean getFlag( long flag )
      {
        // True if any of the given bits is set in the stored flags.
        return (flags & flag) != 0;
      }

    /**
     * Load a field assignment for this field from file. The parameter val is
     * normally a string but might be null.
     */
    abstract public void load( Record rec, String val ) throws IllegalAccessException;

    /**
     * Store a field to a file
     */
    abstract public String store( Record rec ) throws IllegalAccessException;

    /**
     * get a key from the field
     */
    abstract public void getKey( Record rec, StringBuffer key, boolean autoIncr )
    throws IllegalAccessException;

    /**
     * Transfer the value of this field from the table fields of the record to the editor.
     * This method is used for fields with a editable control.
     */
    abstract public void transferValue( Record rec, JDialog form, Field accessor )
    throws IllegalAccessException;
    /**
     * Transfer the value of this field from the table fields of the record to the editor.
     * This method is used for fields with a editable control.
     */
    public void transferValue( Record rec, JDialog form ) throws IllegalAccessException
      {
        // Uses the editor control linked by linkTo(Editor).
        transferValue( rec, form, editAccessor );
      }

    /**
     * Transfer the control value from the editor to the table fields of this record.
     * This method is used for fields with a editable control. The result is true,
     * if the returned value has changed.
     */
    abstract public boolean transferValue( JDialog form, Record rec, Field accessor ) throws IllegalAccessException;
    /**
     * Transfer the control value from the editor to the table fields of this record.
     * This method is used for fields with a editable control. The result is true,
     * if the returned value has changed.
     */
    public boolean transferValue( JDialog form, Record rec )
    throws IllegalAccessException
      {
        return transferValue( form, rec, editAccessor );
      }

    /**
     * Render the value of this field from the table fields of the record
     * to a value readable by the tableview model, if the records has
     * changed or not.
     */
    public Object renderValue( Record rec ) throws IllegalAccessException
      {
        return accessor.get( rec );
      }

    /**
     * Set the value
     */
    public void setValue( Record rec, Object value ) throws IllegalAccessException
      {
        accessor.set( rec, value );
      }

    /**
     * Get the value
     */
    public Object getValue( Record rec ) throws IllegalAccessException
      {
        return accessor.get( rec );
      }

    /**
     * Get the edit control of the editor
     */
    public Object getEditField( Editor ed ) throws IllegalAccessException
      {
        return editAccessor.get( ed );
      }

    /**
     * Get the class of the value which would be rendered.
     */
    public Class getValueClass()
      {
        return String.class;
      }

    /**
     * Get the name
     */
    public String getName()
      {
        return name;
      }

    /**
     * Get the view name
     */
    public String getViewName()
      {
        return viewName;
      }

    /**
     * Copy the value. The default behavior is no action.
     */
    public void copy( Record rec )
      {
      }

    /**
     * clone
     */
    public Object clone()
      {
        // Object.clone is shallow, so a clone shares accessor, editAccessor and editor with the
        // original; null is returned after logging if cloning fails.
        try { return super.clone(); }
        catch( Exception ex )
          {
            Log.fileLog( "cloning field " + viewName, ex );
            return null;
          }
      }

    /**
     * Return the field object from the record.
     */
    public Field getAccessor()
      {
        return accessor;
      }

    /**
     * return a string description of the field for debugging purpose
     */
    public String toString()
      {
        // Shows "viewName (name)", or only the name for fields without a view name.
        return viewName == null ? name : viewName + " (" + name + ")";
      }

    /**
     * Return the control type for the editor. The default control is a text field.
     */
    public JComponent getControl()
      {
        return new JTextField( 20 );
      }

    /**
     * Return the value how an empty field must look like. Default is a long 0.
     */
    protected Object getEmptyValue()
      {
        // Used by linkTo to fill a null record field; subclasses return their own type here.
        return new Long( 0 );
      }

    /**
     * Translate the names
     */
    public void translate( String context )
      {
        // Fields without a view name are never shown, so they have nothing to translate; name is
        // the key and the current view name the default text.
        if( viewName == null ) return;
        viewName= Lang.translate( null, context, name, viewName, null );
      }

    /**
     * Generate the snipplets for a protocol buffers class definition. This includes protofile, the storage
     * routine and the loading routine.
     */
    public abstract void generatePbf( int idx, StringBuilder proto, StringBuilder store, StringBuilder load );

    /**
     * Capitalize a name
     */
    protected String capitalize( String name )
      {
        // The name must be non-empty; "count" gives "Count", as in the generated setCount and
        // hasCount.
        return name.substring( 0, 1 ).toUpperCase() + name.substring( 1 );
      }
  }
