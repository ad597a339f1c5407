/*
 * Keeps a table column's width and position in a stored setting named by saveName. The defaults
 * are width 50 and the model index.
 */
package nop.ndsc.lister;

import javax.swing.table.TableColumn;

import nop.ndsc.NDSC;
import nop.ndsc.Setting;

public class ViewTableColumn extends TableColumn
{
  private String  saveName;
  private int     length;
  private int     position;

  public ViewTableColumn(int idx, ListerCellRenderer render, String name)
  {
    super(idx);
    setCellRenderer(render);
    length = 50;
    position = idx;

    saveName  = name;
    Setting layout = NDSC.get(saveName);
    if(layout != null)
    {
      // The setting stores the width in val1 and the position in val2.
      length    = (int)layout.val1;
      position  = (int)layout.val2;
    }
    super.setPreferredWidth(length);
  }

  public int getPos()
  {
    return position;
  }

  public void saveLayout()
  {
    // The width currently shown is saved together with the last position set.
    length    = getWidth();
    NDSC.set(saveName, length, position, 0, 0);
  }

  public void setPos(int pos)
  {
    position = pos;
  }
}
