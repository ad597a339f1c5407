/*
 * Tree parent field: a long holding the ID of the parent record in the same table, shown under the
 * fixed view name "<parent>".
 */
package nop.ndsc.table;

import nop.Log;
import nop.ndsc.Record;

/**
 * Tree: parent ID (reference to same table)
 */
public class FieldParent extends FieldLong
{
	public FieldParent( String name )
	{ super( name, "<parent>", NO_LIST | NO_SHOW ); }
	
	/**
	 * Returns 0 when the value cannot be read, after logging the error.
	 */
	public long getParentID( Record rec )
	{
		long result = 0;
		try {
			result = ((Long)getValue( rec ));
		} 	catch( IllegalAccessException e ) { 
			Log.log( "getting tree parent ID ", e ); }
		return result;
	}

}
