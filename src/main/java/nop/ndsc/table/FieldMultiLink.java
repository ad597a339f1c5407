package nop.ndsc.table;

import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.data.MultiLink;
import nop.ndsc.editor.LinkSelectionData;
import nop.ndsc.editor.MultiLinkSelectionData;

/**
 * DB link field whose target may be in one of several tables, derived from FieldLink
 * (see there for details). 
 * MultiLinkID is ID*100 + index of the corresponding target table.
 */
public class FieldMultiLink extends FieldLink
{
	private View[] links;
	private String[] targetTabNames;
	private Table[] targetTabs;

	/**
	 * Constructor for normal, bidirectional links
	 * @param fName field in record to hold the link data
	 * @param viewName field name prefix on views
	 * @param targets target table names to link to
	 * @param tgtField link to this field in target record
	 * @param flag field flags
	 */
	public FieldMultiLink( String fName, String viewName, String[] targets, String tgtField, long flag )
	{
		// A null table name makes FieldLink.linkTo skip its single-table setup, and DELETE_CASCADE
		// is always cleared.
		super( fName, viewName, null, tgtField, flag & ~DELETE_CASCADE );
		// delete cascade is not supported for multilinks
		targetTabNames = targets;
		links = new View[targets.length];
		targetTabs = new Table[targets.length];
	}
	
	public FieldMultiLink( String fName, String viewName, String[] target, String tgtField )
	{ this( fName, viewName, target, tgtField, 0 ); }

	/**
	 * fill the link from the target record IDs. Called when record is 
	 * inserted into place.
	 */
	public void linkTo( Record rec ) throws NoSuchFieldException, IllegalAccessException
	{
		super.linkTo(rec);
		
		Class targetClass = null;
		// Every target table must exist and use the same record class, otherwise this throws.
		for( int i = 0;  i < targetTabNames.length;  i++ )
		{
			targetTabs[i] = NDSC.getTable( targetTabNames[i] );
			if( targetTabs[i] != null )
			{
				links[i] = targetTabs[i].getView( 0 );
				if( targetClass == null )
					targetClass = targetTabs[i].getHeader().getProtoType().getClass();
				else if( targetClass != targetTabs[i].getHeader().getProtoType().getClass() ) {
					throw new IllegalArgumentException("MultiLink error: All tables must use the same record class.");
				}
			}
			else
				throw new IllegalArgumentException( "Link error: Table " + targetTabNames[i] + " does not exist (yet)." );
		}

		// The accessor from the first table serves all of them because they share one record
		// class.
		target = targetTabs[0].getHeader().getField( targetName ).getAccessor();
		
		// the link itself
		((MultiLink)accessor.get( rec )).setLink( this, target );
	}

	/**
	 * Returns the index of the record's table among the targets; throws for any other table.
	 */
	public long getTable( Record rec )
	{
		Table tab = rec.getHeader().getTable();
		for( int i = 0;  i < targetTabs.length;  i++ )
			if( targetTabs[i] == tab )
				return i;
		throw new IllegalArgumentException("MultiLink.set() called with record from invalid table.");
	}
	
	/**
	 * Example: ID 42 in the third target table (index 2) gives 4202. The index must stay below 100
	 * to be recoverable.
	 */
	public long getMultiLinkID( long id, Table tab )
	{
		for( int i = 0;  i < targetTabs.length;  i++ )
			if( targetTabs[i] == tab )
				return id*100 + i;
		throw new IllegalArgumentException("MultiLinkID called with invalid table." + tab );
	}
	
	public View[] getLinks() { return links; }
	
	public View  getLink( long index ) { return links[(int)index]; }

	/**
	 * Always throws, since there is no single target table.
	 */
	public Table getTargetTable() { throw new IllegalStateException( "target table not defined for multilinks" ); }
	
	protected LinkSelectionData getDefaultContent() { return new MultiLinkSelectionData(); }

	/**
	 * Changed if any target view changed; the reset below clears all of them.
	 */
	protected boolean dataSourceChanged()
	{
		for( View link : links ) if( link.isChanged() ) return true;
		return false;
	}

	protected void resetDataSourceChanged()
	{ for( View link : links ) link.setChanged( false ); }
}
