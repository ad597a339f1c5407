/*
 * Groups a view's records into a tree of nested group nodes by one or more choice, image or link
 * fields, with the records as leaves. groupField and lookup are indexed so that index 0 is the id
 * field and the highest index is the first name in groups. insert walks from the outermost group
 * inwards, reusing or creating one group node per combined key. Group nodes take their id from the
 * first record that created them. mapValue and synchronize read group values back through that
 * record.
 */
package nop.ndsc.lister;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;

import nop.Log;
import nop.gui.LayoutSaver;
import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceImage;
import nop.ndsc.data.DataObject;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldImage;
import nop.ndsc.table.FieldLink;
import nop.ndsc.view.DataStore;
import nop.ndsc.view.Key;

public class TreeGroup <T extends Record> extends AbstractTree<T>
{
  protected Map<Key,TreeNode>[] lookup;
  protected FieldBase[]         groupField;
  protected Key                 search;

  public TreeGroup(String titel, View<T> view, String showField, String[] groups)
  {
    super(titel, view, showField, view.getTable().getViewName());
    search = new Key(0);
    // One slot more than groups, since index 0 holds the id field.
    lookup = new Map[groups.length+1];
    groupField = new FieldBase[groups.length+1];
    for(int i=0; i<=groups.length; i++)
    {
      if(i==0)
        groupField[i] = table.getHeader().getField("id"); 
      else
      {
        // Names are stored in reverse, for example groups {a, b} gives groupField[2] = a,
        // groupField[1] = b and groupField[0] = id.
        groupField[i] = table.getHeader().getField(groups[groups.length-i]);
        // Group fields other than choice, image or link fields are rejected with an
        // IllegalArgumentException.
        if(!(groupField[i] instanceof FieldChoice)
        && !(groupField[i] instanceof FieldImage)
        && !(groupField[i] instanceof FieldLink))
          throw new IllegalArgumentException("invalid field type for group tree :"+groups[groups.length-i]);
      }
      lookup[i] = new TreeMap<Key,TreeNode>();
    }
    // lookup and groupField are filled before rebuildTree because loadData and insert use them.
    rebuildTree();
    center();
    new LayoutSaver("TreeGroup"+titel, this);
  }
  
  @Override
  protected void loadData()
  {

    // Gruppen-Verzeichnisse leeren
    for(Map<Key,TreeNode> map: lookup)
      map.clear();
    
    // Erstellte Strukturen zu Baum machen
    root = new TreeNode();
    Record rec = view.goTop();
    while(!view.eof())
    {
      insert(rec);
      rec = view.skip();
    }
    model = new DefaultTreeModel(root);
  }

  /**
   *   Trägt den Record unter den Knoten seiner Gruppen-Werte ein.
   */
  private void insert(Record rec)
  {
    TreeNode parent = root;
    TreeNode node = null;
    long id = 0;
    for(int i=lookup.length-1; i>=0; i--)
    {
      // The key combines all group values so far, for example a = 3 then b = 7 gives 3 for the
      // outer level and 30007 for the inner one, so equal inner values under different outer
      // groups stay apart.
      id = id*10000 + fetchID(i, rec);
      if(i != 0)
      {
        node = lookup[i].get(search.setValue(id));
        if(node == null)
        {
          // The group node takes the id of the record that first opens the group, and also records
          // its group level.
          node = new TreeNode(rec, i);
          lookup[i].put(new Key(id), node);
          parent.add(node); // insert group node to parent
        }
        parent = node;
      }
      else
      {
        node = new TreeNode(rec);
        // Records always become leaves, even when they share all group values.
        parent.add(node); // insert record to parent
      }
    }
  }
  
  /**
   *    Liest den Gruppen-Wert eines Records aus.
   *    */
  private long fetchID(int group, Record rec)
  {
    // A value that cannot be read or is not a Long is logged and counted as group 0.
    try
    {
      Object value = groupField[group].getValue(rec);
      return ((Long)value).longValue();
    } catch (Exception ex)
    {
      Log.log("reading group tree", ex);
      return 0;
    }
  }
  
  @Override
  protected boolean saveData()
  {
    // Grouping is never written back, so saving always succeeds.
    return true;
  }
  
  @Override
  protected void synchronize()
  {
    if(tree.getSelectionCount()!=1)
      return;
    TreeNode node = (TreeNode)tree.getSelectionPath().getLastPathComponent();
    Lister<T>  tl = table.getLister();
    
    // Filterbedingung setzen
    int group = node.getGroup();
    View<T> target = tl.getView();
    // A record leaf filters by id. A group node clears the filter, then adds one filter per group
    // level from the outermost down to its own level, using values read from its first record.
    if(group == 0)
      target.setFilter("id", node.getId());
    else
    {
      target.clearFilter();
      for(int i=groupField.length-1; i>=group; i--)
      {
        Record rec = view.find("id", node.getId());
        if(rec != null)
          target.addFilter(groupField[i].getName(), fetchID(i, rec));
      }
    }
    tl.setVisible(true);
  }

  @Override
  public void onNotify(int event, Record rec, Record prev, int index)
  {
    switch(event)
    {
      case DataStore.ADD : // Einfügen
        insert(rec);
        // The whole model is reloaded because insert may have created new group nodes at several
        // levels.
        model.reload();
        break;
      case DataStore.DELETE :
      case DataStore.EDIT :
      case DataStore.ALL :
        // Deletes and edits can change group membership, so the tree is rebuilt entirely.
        rebuildTree();
        break;
    }
  }
  
  @Override
  protected Object mapValue(TreeNode value)
  {
    int group = value.getGroup();
    if(group == 0)
      return super.mapValue(value);
    Record rec = view.find("id",value.getId());
    if(rec != null)
      try
      {
        Object data = groupField[group].getAccessor().get(rec);
        // An empty group value is labelled Keine. Choices show their text, image choices show
        // their image and links show their linked value.
        if(((DataObject)data).isEmpty())
          return "Keine";
        Class cls = data.getClass();
        if(cls == Choice.class)
          return ((Choice)data).get();
        else if (cls == ChoiceImage.class)
          return ((ChoiceImage)data).getImage();
        else
          return ((Link)data).get();
      } catch (IllegalAccessException e)
      {
        return "<exception>";
      }
    return "<error>";
  }
  
}
