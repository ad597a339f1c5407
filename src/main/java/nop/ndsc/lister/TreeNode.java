package nop.ndsc.lister;

import javax.swing.tree.DefaultMutableTreeNode;

import nop.ndsc.Record;
import nop.ndsc.Table;

public class TreeNode extends DefaultMutableTreeNode
{
  private long    id;
  private int     group;
  private boolean editable;

  /**
   *    Nur Root-Node oder "placeholder" intern verwenden.
   *    */
  public TreeNode()
  {
    // Id 0 is also the parent value that TreeEdit writes for top-level records.
    id = 0;
    editable = false;
  }
  
  public TreeNode(Record state)
  {
    id = state.id;
    Table table = state.getHeader().getTable();
    // A record node is editable only when the table is writable and has an editor.
    editable = !table.isReadOnly() && table.hasEditor();
  }

  /**
   *   Instanziiert TreeNode mit Parameter group. Diese wird bei Gruppen-Ansicht
   * für Filterung von Datensätzen benötigt.
   * @param state
   * @param group
   */
  public TreeNode(Record state, int group)
  {
    id = state.id;
    this.group = group;
    // Group nodes are never editable. The other constructors leave group 0, which marks a record
    // node.
    editable = false;
  }
  
  public long getId()
  {
    return id;
  }
  
  public boolean isEditable()
  {
    return editable;
  }
  
  public int getGroup()
  {
    return group;
  }

}
