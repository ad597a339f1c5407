/*
 * A map display item record that ties a Garmin type ID (type, optional subtype for points,
 * extended flag) to how it is drawn: topology, design mode, colors, line and border widths, icon
 * path and drawing priority. define() registers the editable fields with their labels and flags,
 * plus the sort indexes, and some of them change with the legacyMode setting and Options. update()
 * saves through the superclass and, for a newly created item in design mode 1, renders a preview
 * image with MapItemEdit.savePreviewImage and stores its path in icon with a second save.
 * initialCreatePreviews() does the same for all usable records, once. getGarminID() builds the ID
 * string that the Mark checks and the catalog lookup take.
 */
package nop.osmc.edit;

import java.awt.Color;
import java.io.File;

import nop.NopUtil;
import nop.ndsc.Index;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.data.Bits;
import nop.ndsc.data.BitsDef;
import nop.ndsc.data.Choice;
import nop.ndsc.data.Link;
import nop.ndsc.data.RecordModifierAdapter;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldBits;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldIcon;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osmc.MapComposer;
import nop.osmc.Options;

public class MapItem extends Record
{
	public String name;
	/**
	 * Topology choice; its ID is compared against TopoClass.POINT, LINE and POLYGON throughout.
	 */
	public Choice topo = new Choice (new TopoClass ());
	public String typeID;
	public String subTypeID;
	public boolean extended;
	public String comment;
	public boolean usable;
	public Link garminDef;
	public Link navitDef;
	/**
	 * Design mode: 1 means own colors (preview image generated) and Customization.ICON means an
	 * icon file.
	 */
	public Choice customize = new Choice (new Customization ());
	public String tooltip;
	public long drawOrder;
	public String icon;
	public Bits marks;
	public String igorShape;
	public long shapeSize;
	/**
	 * Both colors start as white until the user picks others.
	 */
	public Color frontColor = new Color (0xffffff);
	public Color backColor = new Color (0xffffff);
	public long lineWidth;
	public long borderWidth;
	public long mapkey;
	
	public MapItem ()
	{
		marks = new Bits (new Mark ());
		garminDef = new Link ();
		navitDef = new Link ();
		// New items start at drawing priority 1.
		drawOrder = 1;
	}

	@SuppressWarnings("deprecation")
	public void define () throws NoSuchFieldException, IllegalAccessException
	{
		// The "name" field is deprecated unless legacyMode is set in the config.
		boolean legacyMode = NDSC.config.isTrue ("legacyMode", false);
		
		addFieldList (new FieldBase[] {
			new FieldString ("name", "Eigene Info", legacyMode ? 0 : FieldFlags.DEPRECATED),
			new FieldString ("typeID", "ID", FieldFlags.REQUIRED),
			new FieldString ("subTypeID", "SubID"),
			new FieldChoice ("topo", "Topo"),
			new FieldString ("comment", "Darstellung"),
			new FieldSwitch ("usable", "Anzeigen"),
			new FieldIcon ("icon", "Icon"),
			new FieldChoice ("customize", "Design"),
			new FieldLong ("drawOrder", "Prio"),
			new FieldColor ("frontColor", "LF"),
			new FieldColor ("backColor", "RF"),
			new FieldLong ("lineWidth", "Linie", FieldFlags.HIDE_ZERO),
			new FieldLong ("borderWidth", "Rand", FieldFlags.HIDE_ZERO),
			new FieldString ("tooltip", "Name"),
			new FieldBits ("marks", "Spezial", FieldFlags.NO_EDIT),
			new FieldLink ("garminDef", "Garmin Objekt", "GarminDef", "name", FieldFlags.NO_EDIT),
			new FieldLink ("navitDef", "Navit Objekt", "NavitDef", "name",
				Options.routeNavit ? 0 : FieldFlags.DEPRECATED),
			new FieldString ("igorShape", "Maperitive Shape", Options.doIgor() ? 0 : FieldFlags.NO_LIST),
			new FieldLong ("shapeSize", "Shapegröße", Options.doIgor() ? 0 : FieldFlags.NO_LIST),
			new FieldLong ("mapkey", "Legende", FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
			new FieldSwitch ("extended", "Erweitert"),
		});
		
		// The Navit index is only built when Options.routeNavit is set; otherwise that slot holds
		// null, like the final slot.
		addIndexList (new Index[] {
			new Index ("nach ID", new String[] {"topo", "extended", "typeID", "subTypeID"}),
			new Index ("nach Zeichenfolge", new String[] {"drawOrder", "topo", "typeID"}),
			new Index ("nach Name", new String[] {"tooltip", "topo", "extended", "typeID", "subTypeID"}),
			new Index ("nach Garmin Name", new String[] {"name", "topo", "extended", "typeID", "subTypeID"}),
			new Index ("nach Darstellung", new String[] {"comment", "topo", "extended", "typeID", "subTypeID"}),
			new Index ("nach Grafik", new String[] {"extended", "typeID", "icon"}),
			Options.routeNavit ? new Index ("nach Navit Objekt", "navitDef") : null,
			null
		});
	}
	

	/**
	 * Falls back from tooltip to comment to the type ID, and only uses a text longer than two
	 * characters: tooltip "ab" with comment "Road" gives "Road".
	 */
	public String toString ()
	{
		if (tooltip.length() > 2) return tooltip;
		if (comment.length() > 2) return comment;
		return "MapItem " + typeID;
	}

	/** Ein neues Objekt mit eigenen Farben bekommt sein Previewbild unter der beim Speichern vergebenen ID. */
	@Override
	public long update ()
	{
		// Read before super.update() because a record that is not stored yet has id 0, and the
		// preview file has to be named after the ID this save hands back.
		boolean created = id == 0;
		long newID = super.update ();
		File file = created && customize.equals (1) ? MapItemEdit.savePreviewImage (newID, this) : null;
		if (file != null)
		{
			// The stored record is fetched again by newID and saved once more with the icon path;
			// its id is then newID, so created is false for it as long as newID is not 0, and no
			// second preview is made.
			MapItem saved = (MapItem) getEditorView().getTable().getAccessView().find ("id", newID);
			saved.icon = "previews/" + file.getName ();
			saved.update ();
		}
		return newID;
	}

	
	//============================ Versionspflege ==============================
	
	public static void updateData (String fromVersion)
	{
	}	
	
	/**
	 * Runs only while the previews folder is missing, so once the folder exists the bulk
	 * generation is skipped on later calls.
	 */
	public static void initialCreatePreviews ()
	{
		File store = new File (FieldIcon.getIconStore (), "previews");
		if (! store.exists())
		{
			store.mkdirs();
			
			// Only records with usable set are visited; the modifier returns the record with its
			// new icon path, or null when no preview was written.
			MapComposer.mi.setFilter ("usable", true);
			MapComposer.mi.apply (new RecordModifierAdapter<MapItem>() {
				public MapItem apply (MapItem rec)
				{
					if (rec.customize.equals (1))
					{
						File file = MapItemEdit.savePreviewImage (rec.id, rec);
						if (file != null)
						{
							rec.icon = "previews/" + file.getName ();
							return rec;
						}
					}
					return null;
				}
			});
		}
	}


	/**
	 * liefert die volle 16bit ID eines Garmin-Elements
	 */
	public String getGarminID ()
	{
		// Example: extended, typeID "2f", point with subTypeID "05" gives "12f05"; as a line it
		// gives "12f". A point subtype that is not exactly two characters is replaced by "00".
		StringBuilder fullID = new StringBuilder ();
		if (extended) fullID.append ("1");
		fullID.append (typeID);
		if (topo.equals (TopoClass.POINT))
		{
			if (subTypeID.length() == 2)
				fullID.append (subTypeID);
			else
				fullID.append ("00");
		}
		return fullID.toString(); 
	}

	
	
	/**
	 * Bit definitions for the "Spezial" marks: bit FIXED (0) is named "Fix", bit ROUTING (1) is
	 * named "Routing".
	 */
	static class Mark extends BitsDef
	{
		public final static int FIXED = 0;
		public final static int ROUTING = 1;
		
		Mark ()
		{
			super (new String[] {"Fix", "Routing"});
		}
		
		/**
		 * True only for lines with a four-character ID whose characters after the first two parse
		 * as hex in 1..0x13 or equal 0x16, 0x1a or 0x1b; "0x0a" gives 10 and so true. A parse
		 * failure falls through to false.
		 */
		public static boolean isRouting (long topo, String garminId)
		{
			if (topo == TopoClass.LINE)
			{
				if (garminId.length() == 4)
				try
				{
					int id = Integer.parseInt (garminId.substring (2), 16);
					
					return (id >= 1 && id <= 0x13) || id == 0x16 || id == 0x1a || id == 0x1b;
				}
				catch (NumberFormatException e) {}
			}
			return false;
		}
		
		/**
		 * Needs a four-character ID; lines match case-insensitively against the comma list,
		 * polygons only against "0x4b", and every other topology gives false.
		 */
		public static boolean isFixed (long topo, String garminId)
		{
			if (garminId.length() != 4) return false;
			if (topo == TopoClass.LINE)
			{
				return "0x17,0x21,0x22,0x20".indexOf (garminId.toLowerCase()) >= 0;
			}
			if (topo == TopoClass.POLYGON)
			{
				return garminId.equalsIgnoreCase ("0x4b"); 
			}
			return false;
		}
	}	


	/**
	 * Copies the icon file of every item in icon mode from a fixed source folder into a fixed
	 * release folder; the modifier returns null for every record.
	 */
	public static void exportIcons ()
	{
		MapComposer.mi.apply (new RecordModifierAdapter<MapItem>()
		{
			public MapItem apply (MapItem rec)
			{
				if (rec.customize.equals (Customization.ICON))
				{
					File src = new File ("d:\\Maps\\Icons\\", rec.icon);
					File dst = new File ("d:\\Java\\map_composer\\release\\Icons\\", rec.icon);
					NopUtil.copyFile (src, dst);
				}
				return null;
			}
		});
	}
}
