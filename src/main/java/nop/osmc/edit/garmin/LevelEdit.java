/*
 * Form for a Level record with the level and zoom fields on one row, a comment field below, and a
 * note limiting the count to eight levels.
 */
package nop.osmc.edit.garmin;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;

public final class LevelEdit extends Editor<Level>
{
	public JTextField level, zoom, comment;
	
	public LevelEdit(Table<Level> tbl)
	{
		super(tbl);
	}

	
	public void define(JPanel frame, JPanel pane)
	{
		line("Level", new Object[] {level=new JTextField(2), " entspricht Zoom", zoom=new JTextField(3)});
		line("Kommentar", comment=new JTextField(30));
		line("", new JLabel("Maximal 8 Level möglich."));
	}

}
