/*
 * Swing editor for Density rows, with one text field for the sector name and one for the density
 * weight, named like the record fields.
 */
package nop.osmc.generator.garmin;

import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;

/**
 * Editor for Density
 */
public final class DensityEdit extends Editor<Density>
{
  public DensityEdit(Table<Density> tbl)
  {
    super(tbl);
  }
  
  public JTextField	name;
  public JTextField 	contours;
  
  /**
   * Define edit-frame
   */
  @Override public void define(JPanel frame, JPanel pane)
  {
    line("Sektor"		, name 	= new JTextField());
    line("Dichte"		, contours = new JTextField());
  }
}
