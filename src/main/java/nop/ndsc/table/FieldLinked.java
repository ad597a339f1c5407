/*
 * Field whose value comes from a record reached through another FieldLink in the same table.
 * linkTo registers it as a dependant of that link and clones the target table's field as a mirror,
 * which stores the copied value in this record. Storage, editing, protobuf code and keys are all
 * delegated to the mirror, while renderValue and updateDelayedLinked first fetch the target value
 * and push it into the mirror.
 */
package nop.ndsc.table;

import java.lang.reflect.Field;

import javax.swing.JDialog;

import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.data.DataObject;
import nop.ndsc.data.Link;

/**
 * This field gets the value from a linked record (join &amp; query)
 * through a mirror of the target field, which handles store &amp; load.
 */
public class FieldLinked extends FieldBase
{
	private String linkName;
	private String targetName;
	private FieldLink targetLink;
	private FieldBase mirror;
	
	public FieldLinked( String name, String vName, String link, String target, long flag )
	{
		super( name, vName, flag | NO_SAVE );
		linkName = link;
		targetName = target;
	}

	public FieldLinked( String name, String vName, String link, String target )
	{ this( name, vName, link, target, 0 ); }
	
	/**
	 * Keys always use the mirror's text form; the numeric argument is ignored.
	 */
	public void getKey( Record rec, StringBuffer key, boolean numeric ) throws IllegalAccessException
	{ mirror.getKey( rec, key, false ); }
	
	/**
	 * The named link field must already be linked, because addDependant and getTargetTable use the
	 * target table it resolved. The accessor returned by addDependant reads the target table's
	 * record, not this one.
	 */
	public void linkTo( Record rec ) throws NoSuchFieldException, IllegalAccessException
	{
		Table tab = NDSC.getCurrentTable();
		FieldBase link = tab.getHeader().getField( linkName );
		if( link != null && link instanceof FieldLink )
		{
			targetLink = (FieldLink) link;
			accessor   = targetLink.addDependant( this, targetName );
			
			link = targetLink.getTargetTable().getHeader().getField( targetName );
			// The clone takes this field's name, view name and flags, so the mirror reads and
			// writes this record's own field.
			mirror = (FieldBase)link.clone();
			mirror.name     = name;
			mirror.viewName = viewName;
			mirror.flags    = flags;
			mirror.linkTo( rec );
		}
		else
			throw new IllegalArgumentException( "Dependant error: Link " + linkName + " does not exist." );
	}
	
	public void linkTo( Editor edit ) throws NoSuchFieldException, IllegalAccessException
	{ mirror.linkTo( edit ); }
	
	public Object renderValue( Record rec ) throws IllegalAccessException
	{
		Link link = (Link) targetLink.accessor.get( rec );
		link.invalidate();
		
		Record targetRec = link.getRecord();
		if( targetRec != null )
		{
			// load remote record because of delayed loading in FieldString
			// data objects are passed to the mirror by ID
			targetRec.loadDelayed();
			Object val = accessor.get( targetRec );
			if( val instanceof DataObject ) val = new Long( ((DataObject)val).getID() );
			mirror.setValue( rec, val );
			return mirror.renderValue( rec );
		}
		else if( getFlag( MIRROR ) )
		{
			if( targetLink.getFlag( REQUIRED ) )
			{
				mirror.setValue( rec, getEmptyValue() );
			}
			else return mirror.renderValue( rec );
		}
		return mirror.getEmptyValue();
	}

	protected Object getEmptyValue()
	{ return mirror.getEmptyValue(); }

	public boolean transferValue( JDialog ed, Record rec ) throws IllegalAccessException
	{ return mirror.transferValue( ed, rec ); }

	/**
	 * renderValue runs first so that the mirror sees the target's current value before filling the
	 * editor.
	 */
	public void transferValue( Record rec, JDialog ed ) throws IllegalAccessException
	{ renderValue( rec ); mirror.transferValue( rec, ed ); }

	public boolean transferValue( JDialog ed, Record rec, Field editAccess ) throws IllegalAccessException
	{ return mirror.transferValue( ed, rec, editAccess ); }

	/**
	 * renderValue runs first here as well, refreshing the copied value before the mirror writes it
	 * to the given edit component.
	 */
	public void transferValue( Record rec, JDialog ed, Field editAccess ) throws IllegalAccessException
	{ renderValue( rec ); mirror.transferValue( rec, ed, editAccess ); }

	public void load( Record rec, String val ) throws IllegalAccessException
	{ mirror.load( rec, val ); }

	public String store( Record rec ) throws IllegalAccessException
	{ return mirror.store( rec ); }

	public void generatePbf( int index, StringBuilder proto, StringBuilder store, StringBuilder load )
	{ mirror.generatePbf( index, proto, store, load ); }

	public Object getEditField( Editor ed ) throws IllegalAccessException
	{ return mirror.getEditField( ed ); }
	
	public void copy( Record rec )
	{ mirror.copy( rec ); }
	
    /**
     * Performs the same copy as renderValue, but only for DELAYED fields and without rendering.
     * Nothing happens when the link has no target record.
     */
    public void updateDelayedLinked( Record rec ) throws IllegalAccessException
    {
    	if( !getFlag( DELAYED ) ) return;
    	
		Link link = (Link) targetLink.accessor.get( rec );
		link.invalidate();
		
		Record targetRec = link.getRecord();
		if( targetRec != null )
		{
			// load remote record because of delayed loading in FieldString
			// data objects are passed to the mirror by ID
			targetRec.loadDelayed();
			Object val = accessor.get( targetRec );
			if( val instanceof DataObject ) val = new Long( ((DataObject)val).getID() );
			mirror.setValue( rec, val );
		}
    }
}
