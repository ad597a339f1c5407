/*
 * Contract implemented by generated connector classes. Saving calls startSave, then save for each
 * record, then endSave, which writes the table. Loading calls startLoad, which returns the record
 * count, then load for each index, then endLoad.
 */
package nop.ndsc.table;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import nop.ndsc.Record;

public interface PbfConnector
{
	public void startSave();
	public void save( ArrayList<FieldBase> fields, Record rec, Record prototype )
		throws IllegalAccessException;
	public void endSave( OutputStream out ) throws IOException;
	public int startLoad( InputStream in ) throws IOException;
	public void load( ArrayList<FieldBase> fields, Record rec, int index )
		throws IOException, IllegalAccessException;
	public void endLoad();
}
