/*
 * Describes a record type's fields and converts records between one comma-separated text line per
 * record and instances cloned from a prototype. Protocol-buffer I/O goes through a PbfConnector,
 * and addConnector can also generate a .proto schema, connector source and a compile script. The
 * order of fieldList fixes the column order: the predefined id and colorIndex come first, then the
 * declared fields, and only SAVE fields get a column. The expected call order is construct,
 * addFieldList, completeLinks, then load or save; addConnector must precede savePbf and loadPbf.
 */
package nop.ndsc.table;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import nop.Log;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.Table;

public class Header<T extends Record>
{
	private ArrayList<FieldBase> fieldList = new ArrayList<FieldBase>();
	
	private FieldBase[] saveFields;
	private FieldBase[] delayedFields;
	private T protoType;
	private PbfConnector connector;
	/**
	 * Static, so it is shared by all headers: the first connector generated in a run truncates
	 * compile.bat, and each later one appends its protoc line.
	 */
	private static boolean firstConnector = true;
	private Table<T> table;
	/**
	 * Starts at 2 for the id and colorIndex columns, grows by one per SAVE field in addFieldList,
	 * and sizes the array that tokenize returns.
	 */
	private int saveCount;
	public boolean hasText;
	
	public Header( T prot, Table<T> tab )
	{
		protoType = prot;
		// Gives the prototype a link back to this header; clones made from it share this link.
		protoType.setHeader(this);
		table = tab;
		saveCount = 2;
		hasText = false;
		// predefined fields
		fieldList.add( new FieldLong( "id", null, FieldFlags.NO_SHOW ) );
		// The predefined fields sit at indices 0 and 1; loops elsewhere start at Record.RESERVED
		// to skip them, while load and save handle id and colorIndex directly.
		fieldList.add( new FieldLong( "colorIndex", null, FieldFlags.NO_SHOW ) );
	}
	
	public void addFieldList( FieldBase[] fields )
		throws NoSuchFieldException, IllegalAccessException
	{
		try
		{
			for( FieldBase field : fields )
			{
				// A RuntimeException from any field is logged, not rethrown; fields already added,
				// including the one that failed, stay in the list. Checked exceptions propagate.
				if( field.getFlag(FieldFlags.SAVE) )
					saveCount++;
				if( field instanceof FieldText )
					hasText = true;
				fieldList.add( field );
				field.linkTo( protoType );
			}
			// complete the predefined fields
			fieldList.get(0).linkTo( protoType );
			fieldList.get(1).linkTo( protoType );
		}
		catch( RuntimeException ex )
		{
			Log.fileLog("Error in field definitions for "+
				table.getViewName(),ex);
		}
	}
	
	public void completeLinks()
	{
		try
		{
			for( int i = Record.RESERVED; i < fieldList.size(); i++ )
			{
				FieldBase field = fieldList.get( i );
				// Fields that set lateLink are linked here, after all declared fields exist; any
				// exception is logged.
				if( field.lateLink )
					field.linkTo( protoType );
			}
		}
		catch( Exception ex )
		{
			Log.fileLog("Error completing field definitions for "+
				table.getViewName(),ex);
		}
	}
	
	public Table<T> getTable()
	{
		return table;
	}
	
	public String[] tokenize( String line )
	{
		String[] values = new String[ saveCount ];
		char limit = ',';
		int start, end, count = 0;
		for( start = 0; count < saveCount && start < line.length();
			start = end + 1 )
		{
			if( line.charAt(start) == '"' )
				limit = '"';
			end = line.indexOf( limit, start+1 );
			if( end < 0 )
				throw new RuntimeException( "missing delimiters in data line" );
			if( limit == '"' )
			{
				end++;
				limit = ',';
			}
			values[ count++ ] = line.substring( start, end );
		}
		return values;
	}
	
	@SuppressWarnings("unchecked")
	public T load( String line ) throws IllegalAccessException
	{
		String[] values = tokenize( line );
		// The record starts as a prototype clone, so fields without a column keep the prototype's
		// values.
		T rec = (T) protoType.clone();
		
		rec.id = Long.parseLong( values[0] );
		rec.colorIndex = Long.parseLong( values[1] );
		
		int count = 2;
		// Text storage is reset before each record's fields are loaded, because FieldText.load may
		// read from it.
		FieldText.storage.reset();
		
		// count advances only for SAVE fields, mirroring the column order that save writes; the
		// loop stops early when the line has fewer values.
		for( int i = Record.RESERVED; i < fieldList.size() && count < values.length; i++ )
		{
			FieldBase field = fieldList.get(i);
			// field loading must match tokenize()
			if( field.getFlag(FieldFlags.SAVE) )
				field.load( rec, values[count++] );
		}
		
		return rec;
	}
	
	public void save( T rec, PrintWriter out ) throws IllegalAccessException
	{
		out.print( String.valueOf(rec.id) );
		out.print(",");
		out.print( String.valueOf(rec.colorIndex) );
		out.print(",");
		// reset before and complete after enclose the storage writes for one record.
		FieldText.storage.reset();
		for( int i = Record.RESERVED; i < fieldList.size(); i++ )
		{
			FieldBase field = fieldList.get(i);
			// field storing must match header.tokenize()
			if( field.getFlag(FieldFlags.SAVE) )
			{
				try
				{
					out.print( field.store(rec) );
				}
				catch( Exception e )
				{
					Log.log( "storing data in "+field.getName(), e );
					// A failing field writes a quoted placeholder with the exception class name,
					// so the column count stays intact and the line still tokenizes.
					out.print( "\"<"+e.getClass().getSimpleName()+">\"" );
				}
				// Every column, including the last, is followed by a comma, which tokenize needs
				// to find where the last value ends.
				out.print(",");
			}
		}
		FieldText.storage.complete();
		out.println();
	}
	
	@SuppressWarnings("unchecked")
	public T copyPrototype()
	{
		return (T) protoType.clone();
	}
	
	public FieldBase getField( String name )
	{
		// Linear search that includes id and colorIndex; an unknown name throws
		// IllegalArgumentException.
		for( FieldBase field : fieldList )
			if( field.getName().equals(name) )
				return field;
		throw new IllegalArgumentException(
			"Illegal fieldname \""+name+"\" for table "+table.getName() );
	}
	
	public ArrayList<FieldBase> getFields()
	{
		return fieldList;
	}
	
	public T getProtoType()
	{
		return protoType;
	}
	
	public FieldBase[] getSaveFields()
	{
		// Built on the first call and then cached, so fields added afterwards are not reflected.
		// Two passes count and then fill the array, in fieldList order.
		if( saveFields == null )
		{
			int count = 0;
			for( int i = Record.RESERVED; i < fieldList.size(); i++ )
				if( fieldList.get(i).getFlag(FieldFlags.SAVE) )
					count++;
			saveFields = new FieldBase[count];
			count = 0;
			for( int i = Record.RESERVED; i < fieldList.size(); i++ )
			{
				FieldBase fieldBase = fieldList.get(i);
				if( fieldBase.getFlag(FieldFlags.SAVE) )
					saveFields[count++] = fieldBase;
			}
		}
		return saveFields;
	}
	
	public FieldBase[] getDelayedFields()
	{
		// Built and cached like getSaveFields, but selects DELAYED fields.
		if( delayedFields == null )
		{
			int count = 0;
			for( int i = Record.RESERVED; i < fieldList.size(); i++ )
				if( fieldList.get(i).getFlag(FieldFlags.DELAYED) )
					count++;
			delayedFields = new FieldBase[count];
			count = 0;
			for( int i = Record.RESERVED; i < fieldList.size(); i++ )
			{
				FieldBase fieldBase = fieldList.get(i);
				if( fieldBase.getFlag(FieldFlags.DELAYED) )
					delayedFields[count++] = fieldBase;
			}
		}
		return delayedFields;
	}
	
	public void savePbf( T rec ) throws IOException, IllegalAccessException
	{
		// Saves one record; calling startSave and endSave on the connector is left to the caller.
		connector.save( fieldList, rec, protoType );
	}
	
	public void addConnector( PbfConnector conn )
	{
		connector = conn;
		// Code is generated only when NDSC.compileDir is set; otherwise the connector is simply
		// stored.
		if( NDSC.compileDir != null )
		{
			@SuppressWarnings("unchecked")
			Class<? extends Record> typ = (Class<? extends Record>)
				protoType.getClass();
			String recName = typ.getSimpleName(), pbfClass = recName+"Pbf";
			StringBuilder pr = new StringBuilder();
			pr.append( "option java_package = \"" +
				typ.getPackage().getName() + "\";\n" );
			pr.append( "option java_outer_classname = \"" +
				recName + "Pbf\";\n\n" );
			pr.append( "message " +recName + " {\n" );
			pr.append( "\trequired int64 id = 1;\n" );
			pr.append( "\toptional int32 colorIndex = 2;\n\n" );
			StringBuilder cn = new StringBuilder();
			cn.append( "package " + typ.getPackage().getName() + ";\n");
			cn.append( "import nop.ndsc.Record;\n" );
			cn.append( "import nop.ndsc.table.FieldBase;\n" );
			cn.append( "import nop.ndsc.table.PbfConnector;\n\n" );
			cn.append( "import java.io.IOException;\n");
			cn.append( "import java.util.ArrayList;\n" );
			cn.append( "import java.io.InputStream;\n" );
			cn.append( "import java.io.OutputStream;\n\n" );
			cn.append( "public class " + recName + "Connector implements PbfConnector\n{\n" );
			cn.append( "\tprivate "+pbfClass+"."+recName+".Builder builder;\n" );
			cn.append( "\tprivate "+pbfClass+"."+recName+"Table.Builder tableBuilder;\n\n" );
			cn.append( "\tprivate "+pbfClass+"."+recName+"Table table;\n\n" );
			cn.append( "\tpublic void startSave()\n\t{\n" );
			cn.append( "\t\tbuilder = "+pbfClass+"."+recName+".newBuilder();\n" );
			cn.append( "\t\ttableBuilder = "+pbfClass+"."+recName+"Table.newBuilder();\n" );
			cn.append( "\t}\n\n" );
			cn.append( "\tpublic void save( ArrayList<FieldBase> fields, Record record, Record prototype ) throws IllegalAccessException\n\t{\n" );
			// The generated save code compares each field with the prototype, so fields equal to
			// the prototype can be left out of the message.
			cn.append( "\t\t"+recName+" rec = ("+recName+") record;\n\t\t"+recName+" ptt = ("+recName+") prototype;\n\t\tbuilder.clear();\n\n" );
			cn.append( "\t\tbuilder.setId( rec.id );\n" );
			cn.append( "\t\tif( rec.colorIndex != ptt.colorIndex ) "+
				"builder.setColorIndex( (int) rec.colorIndex );\n\n" );
			StringBuilder ld = new StringBuilder();
			ld.append( "\tpublic int startLoad( InputStream in ) throws IOException\n\t{\n" );
			ld.append( "\t\ttable = "+pbfClass+"."+recName+"Table.parseFrom( in );\n" );
			ld.append( "\t\treturn table.getRecordCount();\n" );
			ld.append( "\t}\n\n");
			ld.append( "\tpublic void load( ArrayList<FieldBase> fields, Record record, int index ) throws IllegalAccessException\n\t{\n" );
			ld.append( "\t\t"+recName+" rec = ("+recName+") record;\n" );
			ld.append( "\t\t"+pbfClass+"."+recName+" msg = table.getRecord( index );\n\n" );
			ld.append( "\t\trec.id = msg.getId();\n" );
			ld.append( "\t\tif( msg.hasColorIndex() ) rec.colorIndex = msg.getColorIndex();\n\n" );
			getSaveFields();
			// id and colorIndex take tags 1 and 2, and save fields take tags from 3 up in
			// getSaveFields order, which is the same as the text column order.
			for( int i = 0; i < saveFields.length; i++ )
				saveFields[i].generatePbf( i+3, pr, cn, ld );
			pr.append( "}\n" );
			pr.append( "message " +recName + "Table {\n" );
			pr.append( "\trepeated " +recName + " record = 1;\n" );
			pr.append( "}\n" );
			cn.append( "\n\t\tbuilder.build();\n" );
			cn.append( "\t\ttableBuilder.addRecord( builder );\n" );
			cn.append( "\t}\n\n" );
			cn.append( "\tpublic void endSave( OutputStream out ) throws IOException\n\t{\n" );
			cn.append( "\t\t"+pbfClass+"."+recName+"Table msg = tableBuilder.build();\n" );
			cn.append( "\t\tmsg.writeTo( out );\n\t\tbuilder = null;\n\t\ttableBuilder = null;\n" );
			cn.append( "\t}\n\n" );
			ld.append( "\t}\n\n" );
			ld.append( "\tpublic void endLoad()\n\t{\n\t\ttable = null;\n\t}\n\n" );
			ld.append( "}\n" );
			// Each artifact is written separately; a write failure is logged and the next file is
			// still attempted. getBytes uses the platform's default charset.
			File code = new File( NDSC.compileDir, "pbf/"+recName+".proto" );
			try
			{
				FileOutputStream out = new FileOutputStream( code );
				out.write( pr.toString().getBytes() );
				out.close();
			}
			catch( IOException e )
			{
				Log.log( "generating "+code.getPath(), e );
			}
			code = new File( NDSC.compileDir, "src/"+
				typ.getPackage().getName().replace(".","/") +
				"/" +recName+"Connector.java" );
			try
			{
				FileOutputStream out = new FileOutputStream( code );
				out.write( cn.toString().getBytes() );
				// The connector source is the save part followed by the load part; the load part
				// ends with the class's closing brace.
				out.write( ld.toString().getBytes() );
				out.close();
			}
			catch( IOException e )
			{
				Log.log( "generating "+code.getPath(), e );
			}
			code = new File( NDSC.compileDir, "pbf/compile.bat" );
			try
			{
				FileOutputStream out;
				if( firstConnector )
				{
					out = new FileOutputStream( code );
					firstConnector = false;
				}
				else	out = new FileOutputStream( code, true );
				// Adds one protoc command per record type, with Windows-style path separators.
				out.write(
					( "protoc -I=" + NDSC.compileDir + " --java_out=" +
					NDSC.compileDir + "src\\ " + NDSC.compileDir +
					"pbf\\"+recName+".proto\n"
					).getBytes() );
				out.close();
			}
			catch( IOException e )
			{
				Log.log( "generating "+code.getPath(), e );
			}
		}
	}
	
	public boolean hasConnector()
	{
		return connector != null;
	}
	
	@SuppressWarnings("unchecked")
	public T loadPbf( InputStream in, int index )
		throws IOException, IllegalAccessException
	{
		// The clone is filled from the record at this index in the table that the connector's
		// startLoad parsed, so startLoad must come first.
		T rec = (T) protoType.clone();
		connector.load( fieldList, rec, index );
		return rec;
	}
	public PbfConnector getConnector()
	{
		return connector;
	}
}
