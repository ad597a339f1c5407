/*
 * Shows a view's records as an editable tree built from each record's parent field and writes
 * changed parent IDs back to the records. loadData creates one node per record in lookup keyed by
 * record key, then attaches each node under its parent's node or under the root. saveData compares
 * each node's tree parent with the stored parent ID. onNotify keeps the tree current on data
 * changes. synchronize filters the table's lister to the selected node.
 */
package nop.ndsc.lister;

import java.awt.Toolkit;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultTreeModel;

import nop.Log;
import nop.gui.LayoutSaver;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.table.FieldParent;
import nop.ndsc.view.DataStore;
import nop.ndsc.view.Key;

public class TreeEdit <T extends Record> extends AbstractTree<T>
{
  protected Map<Key,TreeNode> lookup;
  protected Key search;
  protected FieldParent parentField;

  public TreeEdit(Table<T> table, String parentField, String showField)
  {
    this("Baumansicht "+table.getViewName(), table.getView(), parentField, showField);
  }
  
  /**
   *    Erzeugt neues Tree Objekt, welches die Daten der View zeigt, parentField
   *  verweist auf das Feld in dem die Elternobjekte stehen.
   *    */
  public TreeEdit(String titel, View<T> view, String parentField, String showField)
  {
    super(titel, view, showField, view.getTable().getViewName());
    // The table field comes from the superclass constructor, so the cast can only run after super.
    this.parentField = (FieldParent)table.getHeader().getField(parentField);
    
    // One reusable search key serves all parent lookups instead of a new Key per lookup.
    search = new Key(0);
    // lookup and search exist before rebuildTree because loadData and insert use both.
    lookup = new TreeMap<Key,TreeNode>();
    rebuildTree();
    center();
    new LayoutSaver("TreeEdit"+titel, this);
  }
  
  @Override
  protected void loadData()
  {
    // Knoten für alle Records anlegen
    lookup.clear();
    Record rec = view.goTop();
    while(!view.eof())
    {
      TreeNode node = new TreeNode(rec);
      lookup.put(rec.getKey(), node);
      rec = view.skip();
    }
    
    // Erstellte Strukturen zu Baum machen
    root = new TreeNode();
    Record item = view.goTop();
    while(!view.eof())
    {
      insert(item);
      item = view.skip();
    }
    model = new DefaultTreeModel(root);
  }

  /**
   *   Trägt den Record entsprechend seinem Eltern-Wert ein.
   */
  private void insert(Record rec)
  {
    TreeNode parent = null;
    TreeNode node = lookup.get(rec.getKey());
    long parentID  = parentField.getParentID(rec);
    // A parent ID of 0 or below, or one with no node in lookup, places the record directly under
    // the root.
    if(parentID > 0)
      parent = lookup.get(search.setValue(parentID));
    if(parent == null) // register on root
      root.add(node);
    else
      parent.add(node);
  }

  @Override
  protected boolean saveData()
  {
    // A read-only table has nothing to write, so saving counts as successful.
    if(table.isReadOnly())
      return true;
    if(table.getEditor().isVisible())
    {
      Toolkit.getDefaultToolkit().beep();
      JOptionPane.showMessageDialog(this, "Kann Baum nicht speichern w\u00e4hrend Editor ge\u00f6ffnet ist!");
      return false;
    }
    try
    {
      // Notifications stay off while rec.update runs and are switched back on in finally,
      // including after an exception.
      table.enableNotification(false);
      Record rec = view.goTop();
      while(!view.eof())
      {
        long oldParentID = parentField.getParentID(rec);
        // A record without a node keeps parent ID 0, and a node directly under the root gets the
        // root's id 0, so it becomes top level.
        long parentID  = 0;
        TreeNode node   = lookup.get(rec.getKey());
        if(node != null)
          parentID      = ((TreeNode)node.getParent()).getId();
        // Only changed records are written, for example a node moved under node 12 from the root
        // changes 0 to 12 and is updated.
        if(parentID != oldParentID)
        {
          parentField.setValue(rec, parentID);
          rec.update();
        }
        rec = view.skip();
      }
    } catch (IllegalAccessException e)
    {
      Log.log("writing tree structure", e);
      return false;
    } finally
    {
      table.enableNotification(true);
    }
    return true;
  }
  
  @Override
  public void onNotify(int event, Record rec, Record prev, int index)
  {
    TreeNode node;
    switch(event)
    {
      case DataStore.ADD : // Einfügen
        lookup.put(rec.getKey(), node = new TreeNode(rec));
        insert(rec);
        model.nodesWereInserted(node.getParent(), new int[] {node.getParent().getIndex(node)});
        break;
      case DataStore.DELETE : // Löschen
        // A leaf is removed in place. A node with children forces a full rebuild, so its children
        // are placed again.
        node = lookup.get(rec.getKey());
        if(node.isLeaf())
        {
          model.removeNodeFromParent(node);
          lookup.remove(rec.getKey());
        }
        else
          rebuildTree();
        break;
      case DataStore.EDIT : // Ändern
        node = lookup.get(rec.getKey());
        // Edits only repaint the node where it stands.
        model.nodeChanged(node);
        break;
      case DataStore.ALL :
        rebuildTree();
        break;
    }
  }

  @Override
  protected void synchronize()
  {
    if(tree.getSelectionCount()!=1)
      return;
    TreeNode node = (TreeNode)tree.getSelectionPath().getLastPathComponent();
    Lister<T>  tl = table.getLister();
    // A leaf filters the lister to that one record. An inner node filters by the parent field
    // equal to its id, which lists its direct children.
    if(node.isLeaf())
      tl.getView().setFilter("id", node.getId());
    else
      tl.getView().setFilter(parentField.getName(), node.getId());
    tl.setVisible(true);
  }

  @Override
  public void setVisible(boolean show)
  {
    // The window is shown or hidden only when the table accepts registerTreeEdit.
    if(table.registerTreeEdit(this, show))
      super.setVisible(show);
  }
}
