package nop.ndsc.lister;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

import nop.gui.Lang;
import nop.gui.LayoutSaver;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;

public class Lister<T extends Record> extends JDialog
{
  private ListerPanel<T> panel;


  /**
   *    Erzeugt einen Lister für die Tabelle "dataTable".
   *    */
  public Lister(Table<T> dataTable)
  {
    super(NDSC.getMain());

    panel = new ListerPanel<T>(dataTable, this);

    Container mainPanel = getContentPane();
    mainPanel.add(panel);

    panel.addKey(KeyEvent.VK_ESCAPE, 0, new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
        setVisible(false);
      }
    });

    if(dataTable.isReadOnly())
      setTitle(dataTable.getViewName() + Lang.translate("ndsc","Lister.readOnly"," (lesen)"));
    else
      setTitle(dataTable.getViewName());

    pack();
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    // The layout key is built from the view name, so every lister on the same view shares one
    // saved size and position.
    new LayoutSaver("Layout/Lister/" + dataTable.getViewName(), this);
  }
  
  
  /**
   *   Gibt panel zurück, welches mit dem Lister verbunden ist
   */
  public ListerPanel<T> getPanel()
  {
     return panel;
  }
  
  
  /**
   *    Gibt die View zurück, die für diesen Lister verwendet wird.
   *    */
  public View<T> getView()
  {
    return panel.getView();
  }

  /**
   *    Macht den Lister sichtbar bzw. unsichtbar. Beim Verstecken wird jeder
   *  Filter der View entfernt.
   *    */
  public void setVisible(boolean show)
  {
    // The dialog is shown before the list asks for focus. Hiding clears the filter, so the next
    // opening shows all rows again.
    super.setVisible(show);
    if(show)
      panel.getList().requestFocus();
    else
      panel.getView().clearFilter();
  }

}
