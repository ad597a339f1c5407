/*
 * Top of the tree, whose children are one TagNode per tag key. Statistics, render rules and
 * conversion rules create a missing tag node. Conversion actions, filters and marks only reach
 * tags that already exist. consolidate prunes and sorts the tags after their subtrees are
 * classified.
 */
package nop.osmc.wizard.nodes;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import nop.osmc.edit.MapRule;
import nop.osmc.edit.TagFilter;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.wizard.Statistic;
import nop.osmc.wizard.Wizard;

/**
   Tree root node.
   Its childs are hierarchical reprenseted as
   Tagname-Node, Topology-Node, Data-Node.
 **/
public class RootNode
extends BaseNode<TagNode>
{
  public RootNode()
  {
    super("Tags");
  }

  public void add(Statistic stat)
  {
    TagNode tag = append(stat.tag);
    tag.add(stat);
    // The star flag follows the statistic added most recently for this tag.
    tag.star = stat.value.equals("*");
  }

  @Override
  public TagNode create(String name)
  {
    return new TagNode(name);
  }

  public void add(MapRule rule, HashMap<Long, BaseNode> lookup)
  {
    TagNode tag = append(rule.tag);
    tag.add(rule, lookup);
  }

  public void add(ConvertAction act)
  {
    TagNode node = find(act.tag);
    if (node != null)
      node.add(act);
  }

  public void mark(TagFilter filter)
  {
    // A filter name matches every tag key that begins with it; for example, a filter "name" also
    // marks "name:de".
    ArrayList<TagNode> nodes = findStartsWith(filter.name);
    if (nodes != null) {
      for (int i = 0; i < nodes.size(); i++) {
        nodes.get(i).markException(filter);
      }
    }
  }

  public void add(ConvertRule match)
  {
    TagNode tag = append(match.tag);
    tag.add(match);
  }

  @Override
  public void consolidate(int mode)
  {
    super.consolidate(mode);
    if (mode == Wizard.MODE_RENDER) {
      // The loop runs backwards so that a removal does not shift entries still to be visited; in
      // render mode, tags that end UNUSED are dropped.
      for (int i = children.size() - 1; i >= 0; i--) {
        if (children.get(i).mode == UNUSED)
          children.remove(i);
      }
    }

    switch (mode) {
      case Wizard.MODE_USE:
        sortByCount();
        break;

      case Wizard.MODE_ALPHA:
      case Wizard.MODE_RENDER:
        sortByName();
        break;

      default:
        break;
    }
  }

  public void mark(String[][] internals)
  {
    StringBuilder bld = new StringBuilder();
    for (int i = 0; i < children.size(); i++) {
      TagNode node = children.get(i);
      for (int j = 0; j < internals.length; j++) {
        bld.setLength(0);
        bld.append(' ');
        bld.append(node.value);
        bld.append(' ');
        // Padding on both sides matches only whole space-separated keys; a tag listed in several
        // rows gets one info node per row.
        if (internals[j][0].indexOf(bld.toString()) >= 0) {
          node.add(new InternalNode(internals[j][1]));
        }
      }
    }
  }

  public BaseNode expand(JTree tree, String tag)
  {
    TagNode node = find(tag);
    if (node != null) {
      expandAll(tree, new TreePath(new Object[] { this, node }));
    }
    return node;
  }

  public void mark(int topo, String tag, String value)
  {
    TagNode node = find(tag);
    if (node != null) {
      node.mark(topo, value);
    }
  }

  public TagNode getNext(TagNode current)
  {
    int pos = children.indexOf(current);
    // Null when current is the last child or is not a child.
    if (pos >= 0 && pos + 1 < children.size())
      return children.get(pos + 1);
    return null;
  }
}
