package nop.ndsc.table;

import nop.Log;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.data.RecordModifierAdapter;

/** Listener which get informed if NDSC tables change */
public class TableCopyListener implements ReferenceListener
{
	protected Table table;
	protected FieldBase field;
	
	public TableCopyListener( Table table, FieldBase field )
	{
		this.table = table;
		this.field = field;
	}
	
	/** Modify the field which refers to the target and which is related to table
	 * @param id ID of original target
	 * @param copyID ID of copy of target */
	public void targetCopied( final long id, final long copyID )
	{
		table.getAccessView().apply( new RecordModifierAdapter()
		{
			public Record apply( Record rec )
			{
				try
				{
					// Every record whose field holds the original id gets an updated copy pointing
					// to copyID. The field value must be a Long.
					if( ((Long) field.getValue( rec )).longValue() == id )
					{
						rec = rec.copy();
						field.setValue( rec, new Long(copyID) );
						rec.update();
					}
				}
				catch( IllegalAccessException ex )
				{
					Log.log( "in TableCopyListener creating references of " +
						field.getViewName()+" to "+id, ex );
				}
				return null;
			}
		});
	}
	
	public void targetRemoved( long id )
	{}
}
