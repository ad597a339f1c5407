/*
 * Swing editor for Area records with one text field per editable column; after an edit, endEdit
 * has the area take its next order value from the shared handler.
 */
package nop.osmc.generator;

import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;

public final class AreaEdit extends Editor<Area>
{
	public JTextField name;
	public JTextField polygon;
	public JTextField excludes;

	public AreaEdit(Table<Area> tbl)
	{
		super(tbl);
	}

	@Override
	public void define(JPanel frame, JPanel pane)
	{
		line("Name",name=new JTextField(30));
		line("Polygon",polygon=new JTextField(40));
		line("Ohne Netzwerk",excludes=new JTextField(40));
	}

	@Override
	public void endEdit(Area area)
	{
		area.setNextOrder();
	}
}
