/*
 * Toggle button that refreshes a link field's choice list from the current record of its editor,
 * both on click and when selected by code; errors are only logged.
 */
package nop.ndsc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

import nop.Log;
import nop.ndsc.table.FieldLink;

public class FilterButton extends JToggleButton
{
  private Editor editor;
  private FieldLink field;
  
  public FilterButton(String name, String text)
  {
    super(text);
    // Takes the editor created last, so the button must be built while that editor's define runs.
    editor = Editor.getCurrentEditor();
    field = (FieldLink)(editor.getTable().getHeader().getField(name));
    addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        updateFilter();
      }
    });
  }
  
  private void updateFilter()
  {
    try { field.updateComboBox(editor.getRecord(), editor); }
    catch (Exception ex)
    {
      Log.log("updating combobox for filter button", ex);
    }
  }
  
  @Override
  public void setSelected(boolean b)
  {
    super.setSelected(b);
    updateFilter();
  }
}
