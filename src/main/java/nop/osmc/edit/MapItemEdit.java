/*
 * Swing editor form for MapItem records. define() lays out the rows and wires listeners: selecting
 * a topology or design mode runs refreshEditor(), which enables only the controls that apply and
 * retypes the shared Navit filter, while color changes and leaving a width field run
 * previewLine(), which renders a preview from a copy of the form values. The arrow button next to
 * the IDs opens a menu that looks up, edits or copies over a Garmin catalog entry. validateEdit()
 * rejects icons of the wrong size for the topology. Other code can call requestType() so that the
 * next new record opens with that topology preselected.
 */
package nop.osmc.edit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import nop.Log;
import nop.NopUtil;
import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.ndsc.Table;
import nop.ndsc.editor.ColorSelector;
import nop.ndsc.editor.IconSelector;
import nop.ndsc.editor.LinkSelectionData;
import nop.ndsc.lister.Lister;
import nop.ndsc.table.FieldIcon;
import nop.osmc.MapComposer;
import nop.osmc.Options;
import nop.osmc.edit.garmin.GarminDef;
import nop.osmc.edit.navit.NavitFilter;

public class MapItemEdit extends Editor<MapItem>
{
	/**
	 * -1 means no request; otherwise a topology index used once by startEdit() for a new record
	 * and then reset.
	 */
	private static long topoRequest = -1;

	/**
	 * Shared by all editors of this class: refreshEditor() sets its type from the selected
	 * topology, and getItemFilter() hands it out.
	 */
	private static NavitFilter filter = new NavitFilter ();

	public JTextField name;

	public JComboBox topo;
	public JTextField typeID;
	public JTextField subTypeID;
	public JCheckBox extended;

	public JTextField comment;
	public JCheckBox usable;
	public JTextField tooltip;

	public JTextField marks;
	
	/** Verweis auf die Garmin-Definition */
	public JTextField garminDef;

	public JTextField drawOrder;

	/** Anpassung */
	public JComboBox customize;
	
	public JComboBox navitDef;

	/** Icon */
	public IconSelector icon;

	public ColorSelector frontColor;
	public ColorSelector backColor;

	public JTextField lineWidth;
	public JTextField borderWidth;

	public JTextField igorShape;

	public JTextField shapeSize;

	public JTextField mapkey;

	private MenuAction garminAction;
	
	
	public MapItemEdit (Table<MapItem> tbl)
	{
		super (tbl);
	}

	public void define (JPanel frame, JPanel pane)
	{
		// The arrow button of this action opens the Garmin definition popup built in
		// adjustDefinition().
		garminAction = new MenuAction ("--")
		{
			public void act () { adjustDefinition (button); }
		};
		
		boolean legacyMode = NDSC.config.isTrue ("legacyMode", false);

		line ("Typ", new Object[] {
			topo = new JComboBox (),
			"ID (Hexadezimal)", typeID = getFieldForMask ("HH"),
			subTypeID = getFieldForMask ("HH"),
			extended = new JCheckBox ("Ext"),
			garminAction.getArrowButton (7),
			marks = new JTextField ()
		});

		if (Options.routeNavit)
			line ("Navit Bezeichnung", navitDef = new JComboBox ());
		
		line ("Darstellung", comment = new JTextField (40));
		line ("Garmin Bedeutung", garminDef = new JTextField ());
		// Only created in legacyMode; otherwise the name field stays null.
		if (legacyMode) line ("Eigene Info", name = new JTextField ());

		line ("Anzeige", new Object[] {
			usable = new JCheckBox ("Anzeigen"), "Reihenfolge", drawOrder = new JTextField (2), "(1-12)", "", ""
		});

		line ("", new JSeparator ());
		line ("Anpassung", new Object[] {
			customize = new JComboBox (),
			"Name", tooltip = new JTextField (30)});
		line ("Icon", icon = new IconSelector ());
		// Created even when not laid out, because refreshEditor() enables them unconditionally.
		shapeSize = new JTextField (3);
		igorShape = new JTextField (35);
		if (Options.doIgor())
			line ("Shape Größe", new Object[] {
				shapeSize, "Form", igorShape});
		line ("Breite", new Object[] {
			lineWidth = new JTextField (3),
			"Farbe", frontColor = new ColorSelector ()
		});
		line ("Rand", new Object[] {
			borderWidth = new JTextField (3),
			"Farbe", backColor = new ColorSelector ()
		});

		marks.setBorder (null);

		// Reacting only to SELECTED avoids a second refresh from the deselect event of the old
		// entry.
		ItemListener itemListener = new ItemListener ()
		{
			public void itemStateChanged (ItemEvent e)
			{
				if (e.getStateChange()==ItemEvent.SELECTED) refreshEditor (); 
			}
		};
		customize.addItemListener (itemListener);
		topo.addItemListener (itemListener);
		
		ColorSelector.ColorChangeListener colorChange = new ColorSelector.ColorChangeListener ()
		{
			public void colorChanged (Color color) { previewLine (); }
		};
		frontColor.setListener (colorChange);
		backColor.setListener (colorChange);

		FocusListener focusChange = new FocusAdapter ()
		{
			@Override
			public void focusLost (FocusEvent e) { previewLine (); }
		};
		lineWidth.addFocusListener (focusChange);
		borderWidth.addFocusListener (focusChange);
	}

	@Override
	public void startEdit (MapItem rec)
	{
		// Applies a pending topology request only to a new record (id 0) and clears it so later
		// edits are not affected.
		if (topoRequest > -1 && rec.id == 0)
		{
			topo.setSelectedIndex ((int) topoRequest);
			cancelRequest ();
		}
		refreshEditor ();
	}
	

	/**
	 * Builds the popup fresh each time, so "edit catalog entry" only appears when the current
	 * record already has a Garmin link.
	 */
	private void adjustDefinition (AbstractButton button)
	{
		JPopupMenu m = new JPopupMenu ();
		
		m.add (new MenuAction ("Katalogeintrag suchen")
		{
			public void act () { checkDefinition (); }
		}.getItem ());
		
		if (! getRecord().garminDef.isEmpty())
		{
			m.add (new MenuAction ("Katalogeintrag bearbeiten")
			{
				public void act ()
				{
					GarminDef def = (GarminDef) getRecord().garminDef.getRecord ();
					if (def != null)
						MapComposer.tblGarminDef.getEditor ().edit (def, Editor.Action.EDIT);
				}
			}.getItem ());
		}
		
		m.add (new JSeparator ());

		final Lister lst = MapComposer.tblGarminDef.getLister ();
		// Copying from the catalog is only offered while its lister is open, and enabled only with
		// exactly one row selected.
		if (lst.isVisible ())
		{
			MenuAction replaceAction = new MenuAction ("Gewähltes Objekt übernehmen")
			{
				public void act () { replaceFromDefinition (lst); }
			};
			replaceAction.setEnabled (lst.getPanel().getList().getSelectedRowCount() == 1);
			m.add (replaceAction.getItem ());
		}
		
		m.add (new MenuAction ("Katalog zeigen")
		{
			public void act ()
			{
				// Filters the catalog to the topology chosen in this form before showing it.
				lst.getView().setFilter ("topo", topo.getSelectedIndex());
				lst.setVisible (true);
			}
		}.getItem ());
		NopUtil.showPopup (m, button, 0, 0);
	}

	
	/**
	 * updateRecord() first pulls the form values into the record, so the topology check and
	 * getGarminID() see unsaved edits. Extended entries or a topology mismatch are refused; if the
	 * current ID is outside the entry, typeID and subTypeID are reset to its start values and
	 * written back into the form.
	 */
	private void replaceFromDefinition (Lister lst)
	{
		int[] rows = lst.getPanel().getList().getSelectedRows ();
		if (rows.length != 1) return;
		
		GarminDef def = (GarminDef) lst.getView().goTo (rows[0]);
		updateRecord ();
		MapItem item = getRecord ();
		
		if (item.topo.getID () != def.topo.getID() || def.extended)
		{
			JOptionPane.showMessageDialog (this, "Objekttypen passen nicht zusammen!");
			return; 
		}
		item.garminDef.set (def);
		updateDefinition (item, def);
		
		if (! def.contains (item.getGarminID ()))
		{
			item.typeID = def.startID;
			item.subTypeID = def.startSub;
		}
		updateDialog ("typeID");
		updateDialog ("subTypeID");
	}

	private void checkDefinition ()
	{
		updateRecord ();
		MapItem item = getRecord ();
		// The lookup may return null, in which case the link is cleared and the text field
		// emptied.
		GarminDef def = GarminDef.lookup (item.topo.getID(), item.getGarminID());
		updateDefinition (item, def);
	}
	
	private void updateDefinition (MapItem item, GarminDef def)
	{
		item.garminDef.set (def);
		if (def != null)
			garminDef.setText (def.name);
		else
			garminDef.setText ("");
	}


	@Override
	public String validateEdit (MapItem rec)
	{
		// Returns the field name "icon" on failure and null on success: line icons must be exactly
		// 32 pixels wide, polygon patterns exactly 32x32, point icons at most 32x32.
		if (rec.topo.getID() == TopoClass.LINE && rec.customize.getID() == Customization.ICON &&
			FieldIcon.getIcon (rec.icon).getIconWidth() != 32)
		{
			JOptionPane.showMessageDialog (this, "Linienicons müssen genau 32 pixel breit sein.");
			return "icon";
		}
		if (rec.topo.getID() == TopoClass.POLYGON && rec.customize.getID() == Customization.ICON &&
			(FieldIcon.getIcon (rec.icon).getIconWidth() != 32 ||
			FieldIcon.getIcon (rec.icon).getIconHeight() != 32))
		{
			JOptionPane.showMessageDialog (this, "Polygonmuster müssen genau 32x32 pixel groß sein.");
			return "icon";
		}
		if (rec.topo.getID() == TopoClass.POINT && rec.customize.getID() == Customization.ICON &&
			(FieldIcon.getIcon (rec.icon).getIconWidth() > 32 ||
			FieldIcon.getIcon (rec.icon).getIconHeight() > 32))
		{
			JOptionPane.showMessageDialog (this, "POI Icons dürfen maximal 32x32 pixel groß sein.");
			return "icon";
		}
		return null;
	}
	
	private void refreshEditor ()
	{
		// Priority can only be edited for polygons.
		drawOrder.setEnabled (topo.getSelectedIndex() == TopoClass.POLYGON);
		
		boolean isPoint = topo.getSelectedIndex() == TopoClass.POINT;
		boolean isLine = topo.getSelectedIndex() == TopoClass.LINE;
		
		subTypeID.setVisible (isPoint);

		int index = topo.getSelectedIndex(); 
		filter.setType (index);
		updateComboBox ("navitDef");
		
		int custom = customize.getSelectedIndex();
		// Own-colors mode: widths and the border color only apply to lines, the fill or line color
		// to every topology.
		boolean on = custom==1;
		
		lineWidth.setEnabled (on && isLine);
		borderWidth.setEnabled (on && isLine);
		frontColor.setEnabled (on);
		backColor.setEnabled (on && isLine);
		
		// Icon mode: the shape fields only apply to lines.
		on = custom==Customization.ICON;
		icon.setEnabled (on);
		igorShape.setEnabled (on && isLine);
		shapeSize.setEnabled (on && isLine);
	}

	
	public static void requestType (long topo) { topoRequest = topo; }
	public static void cancelRequest () { topoRequest = -1; }


	/**
	 * Works on a copy: currentRec is swapped to the copy just for updateRecord(), so the form
	 * values land in the copy while the edited record stays unchanged. The preview takes the real
	 * record's ID, so a new record writes item0.png. Outside own-colors mode the icon text is
	 * cleared.
	 */
	private void previewLine ()
	{
		if (! isVisible()) return;
		
		int custom = customize.getSelectedIndex ();
		if (custom==1 && isVisible())
		{
			MapItem org = getRecord();

			MapItem tmp = (MapItem) org.copy ();
			currentRec = tmp;
			updateRecord ();
			currentRec = org;
			File file = savePreviewImage (org.id, tmp);
			if (file != null)
			{
				icon.setText ("previews/" + file.getName ());
			}
		}
		else
			icon.setText ("");
	}
	
	
	/**
	 * Erzeugt ein Previewbild für ein MapItem.
	 */
	public static File savePreviewImage (long id, MapItem tmp)
	{
		BufferedImage img;

		switch ((int) tmp.topo.getID())
		{
			case TopoClass.POLYGON:
				img = new BufferedImage (32, 16, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = (Graphics2D) img.getGraphics ();
				g.setColor (tmp.frontColor);
				g.fillRect (0, 0, 32, 16);
				break;

			case TopoClass.LINE:
				int size = (int) (tmp.lineWidth + 2 * tmp.borderWidth);
				if (size <= 0) return null;
				img = new BufferedImage (32, size + 2, BufferedImage.TYPE_INT_ARGB);
				g = (Graphics2D) img.getGraphics ();
				Color clearColor = new Color (100, 100, 100, 0);
				g.setColor (clearColor);
				g.drawRect (0, 0, 31, size + 2);
				if (tmp.borderWidth > 0)
				{
					g.setColor (tmp.backColor);
					g.fillRect (0, 1, 32, size);
				}
				g.setColor (tmp.frontColor);
				g.fillRect (0, (int) tmp.borderWidth + 1, 32, (int) tmp.lineWidth);
				break;

			default:
				return null;
		}
		try
		{
			// Written as item<id>.png in the previews folder of the icon store; callers store it
			// as "previews/" plus this name.
			File file = new File (new File (FieldIcon.getIconStore(), "previews"), "item" + id + ".png");
			ImageIO.write (img, "png", file);
			return file;
		}
		catch (IOException ie)
		{
			Log.log ("writing line preview", ie);
		}
		return null;
	}


	public static LinkSelectionData getItemFilter ()
	{
		return filter;
	}
}
