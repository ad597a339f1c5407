/*
 * Holds one tag filter setting: a tag name and value, a comparison type and the switches ignore,
 * compound and keep. define declares the editable fields and three sort indexes over them.
 * updateData seeds the filter table with four keep entries when no entry named exactly "name" is
 * present.
 */
package nop.osmc.edit;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osmc.MapComposer;

/**
 * The class TagFilter. Defines what tags are processed how!
 */


public class TagFilter extends Record {

	public String name;
	public boolean ignore;
	public boolean compound;
	public boolean keep;
	public Choice type = new Choice(new FilterType());
	public String value;

	
	public void define() throws NoSuchFieldException, IllegalAccessException {
		addFieldList(
			new FieldBase[] {
				new FieldString("name", "Tag"),
				new FieldSwitch("ignore", "Ignorieren", FieldFlags.ACTION),
				new FieldSwitch("compound", "Zusammenfassen"),
				new FieldSwitch("keep", "Durchreichen"),
				new FieldString("value", "Wert"),
				new FieldChoice("type", "Vergleich", FieldFlags.ACTION),
			}
		);
		addIndexList(new Index[] {
			new Index("nach Tag", new String[] {"name", "value"}),
			new Index("nach Vergleich", new String[] {"type", "name", "value"}),
			new Index("nach Wert", new String[] {"value", "name"})
		});
	}

	/**
	 * Tag-only filters show just the name; other filters show name/value.
	 */
	public String toString() {
		if(type.getID() == FilterType.TAG)
			return "Filter auf " + name;
		return "Filter auf " + name + "/" + value;
	}

	/**
	 * The three comparison modes, whose IDs match the labels in order.
	 */
	public static class FilterType extends ChoiceDef {
		public final static int TAG = 0;
		public final static int EXACT = 1;
		public final static int VALUE = 2;
		
		FilterType() {
			 super(new String[] { "Tag beginnt mit", "Tag und Wert beginnen mit",
						"Werte beginnen mit" });
		}
	}

	/*
	 * Create minimum info!
	 */
	public static void updateData() {
		TagFilter t = null;
		MapComposer.tf.clearFilter();
		// The loop ends either on an exact "name" entry or with t null once findNext runs out.
		for(t = MapComposer.tf.find("name", "name "); t != null; t = MapComposer.tf.findNext())
			if(t.name.equals("name"))
				break;
		if(t == null) {
			createEntry("name");
			createEntry("ref");
			createEntry("bridge");
			createEntry("tunnel");
		}
	}

	/**
	 * Each default entry forwards its tag unchanged and is stored at once by update.
	 */
	private static void createEntry(String tag) {
		TagFilter t = MapComposer.tf.create();
		t.name = tag;
		t.keep = true;
		t.update();
	}






}
