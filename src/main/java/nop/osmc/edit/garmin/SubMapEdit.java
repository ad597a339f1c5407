/*
 * Form for a SubMap whose profile link is filled from the static parentProfile when a record
 * without one is edited.
 */
package nop.osmc.edit.garmin;

import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.gui.FileSelectButton;
import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.ndsc.editor.ColorSelector;

public final class SubMapEdit extends Editor<SubMap>
{
	public static long parentProfile;
	public JTextField profile, name, poly;
	public ColorSelector color;
	
	public SubMapEdit(Table<SubMap> tbl)
	{
		super(tbl);
	}

	
	public void define(JPanel frame, JPanel pane)
	{
		line("Job", profile=new JTextField(20));
		line("Kartenname", name=new JTextField(20));
		line("Polygon", poly=new JTextField(20), new FileSelectButton(poly, false, false));		
		line("Farbe", color=new ColorSelector());
	}

	
	/**
	 * Set parentProfile before editing a new record; a record that already has a profile keeps it,
	 * and the dialog is redrawn only when the link was filled.
	 */
	@Override public void startEdit(SubMap rec)
	{
		if(rec.profile.isEmpty())
		{
			rec.profile.set(parentProfile);
			updateDialog();
		}
	}

}
