package nop.osmc.generator;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;

/**
 * Definition eines Berichts zum Export der zusammengefassten Daten
 */
public class Report extends Record {
	
	/** Name des zu exportierenden Datensatzes */
	public String name;
	
	/** Welche Daten werden exportiert */
	public Choice type = new Choice(new Type());
	
	/** Ausgabemedium */
	public Choice medium = new Choice(new Output());
	
	/** Filter des zu exportierenden Datensatzes */
	public String filter;

	/** Regel der exportierten Daten */
	public Link rule = new Link();

	/** Namen des Vorspanns */
	public String head;

	/** Namen des Nachspanns */
	public String foot;

	/** ID des Export DIRs */
	public long dirID;
	
	public void define() throws NoSuchFieldException, IllegalAccessException {
		// Head and foot are required. The link "rule" refers to MapItem by its value field.
		addFieldList(new FieldBase[]{
			new FieldString("name", "Name", FieldFlags.REQUIRED),
			new FieldChoice("type", "Typ"),
			new FieldString("filter", "Filter"),
			new FieldString("head", "Kopfdaten", FieldFlags.REQUIRED),
			new FieldString("foot", "Fußdaten", FieldFlags.REQUIRED),
			new FieldLink("rule", "Regel", "MapItem", "value"),
			new FieldChoice("medium", "Ausgabe"),
			new FieldLong("dirID", "ID")
		});
		// Orders reports by type first, then by name.
		addIndexList(new Index[]{
			new Index("nach Name", new String[]{"type", "name"})
		});
	}
	
	/**
	 * Datentypen für Detailberichte
	 */
	static public class Type extends ChoiceDef {
		/**
		 * The constants are positions in the label array: ROUTE is "Route", POI is "POI" and
		 * PROBLEM is "Routenproblem".
		 */
		public final static int ROUTE = 0;
		public final static int POI = 1;
		public final static int PROBLEM = 2;
		
		public Type() {
			super(new String[]{"Route", "POI", "Routenproblem"	
			});
		}
	}

	/**
	 * Medium für den Export
	 */
	static public class Output extends ChoiceDef {
		/**
		 * The constants are positions in the label array: HTML_PHP is "HTML/PHP" and SQL is "SQL".
		 */
		public final static int HTML_PHP = 0;
		public final static int SQL = 1;
		
		public Output() {
			super(new String[]{"HTML/PHP", "SQL"});
		}
	}

}
