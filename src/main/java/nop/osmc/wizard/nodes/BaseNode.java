/*
 * Generic Swing tree node that keeps its children in a list, links each added child back to itself
 * as parent, and draws itself through one shared label panel. Totals flow upward: addCount and
 * markUse add to every ancestor, so a parent's count and used are sums over its subtree.
 * consolidate then sets each node's NORMAL/UNUSED mode from the bottom up. getRender reads count,
 * used, star, embed, icon and mode to build the label text and styling, and subclasses supply
 * create for append.
 */
package nop.osmc.wizard.nodes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nop.gui.RowLayout;
import nop.osmc.wizard.Wizard;

/**
   Dynamic tree base node.
 **/
public abstract class BaseNode<T extends BaseNode>
implements TreeNode
{
  public static final int NORMAL = 0;
  public static final int UNUSED = 1;

  protected static ImageIcon multiIcon = new ImageIcon("rule_multi.png");
  protected static ImageIcon emptyIcon = new ImageIcon("rule_empty.png");

  /**
   * Shared by every node: getRender rewrites these on each call and returns the same panel, so the
   * component reflects only the node rendered last.
   */
  private static JLabel renderName = new JLabel();
  private static JLabel renderInfo = new JLabel();
  private static JPanel render = new JPanel(new RowLayout());
  private static Font normalFont;
  private static Font boldFont;

  static {
    render.add(renderName);
    render.add(renderInfo);
    normalFont = renderName.getFont();
    boldFont = normalFont.deriveFont(Font.BOLD);
  }

  /** Parent node. **/
  protected BaseNode parent;

  /** Name. **/
  protected String value;

  protected ArrayList<T> children;

  protected long count;
  protected long used;
  protected boolean star;

  protected ImageIcon icon;
  protected boolean useBold;

  protected int mode;

  /**
   * When set, the label shows an arrow to this node's value and uses its icon if it has one;
   * expandAll also stops at a node that has exactly one child.
   */
  protected BaseNode embed;

  public BaseNode(String name)
  {
    value = name;
    children = new ArrayList<T>();
    useBold = true;
  }

  /**
   * Returns the existing child with an equal value, or creates one via create and links it, so
   * repeated calls with one name never add a second child.
   */
  public T append(String search)
  {
    T node = find(search);
    if (node == null) {
      node = create(search);
      add(node);
    }
    return node;
  }

  public abstract T create(String name);

  public T find(String search)
  {
    int size = children.size();
    for (int i = 0; i < size; i++) {
      if (children.get(i).value.equals(search))
        return children.get(i);
    }
    return null;
  }

  public void add(T node)
  {
    node.parent = this;
    children.add(node);
  }

  @Override
  public TreeNode getChildAt(int childIndex)
  {
    return children.get(childIndex);
  }

  @Override
  public int getChildCount()
  {
    return children.size();
  }

  @Override
  public TreeNode getParent()
  {
    return parent;
  }

  @Override
  public int getIndex(TreeNode node)
  {
    return children.indexOf(node);
  }

  @Override
  public boolean getAllowsChildren()
  {
    return true;
  }

  @Override
  public boolean isLeaf()
  {
    return children.isEmpty();
  }

  @Override
  public Enumeration children()
  {
    return Collections.enumeration(children);
  }

  public void addCount(long cnt)
  {
    count += cnt;
    if (parent != null)
      parent.addCount(cnt);
  }

  public String getValue()
  {
    return value;
  }

  public Component getRender()
  {
    renderName.setText(value);
    StringBuilder txt = new StringBuilder();
    if (star)
      txt.append(" *");
    // The root has no parent and never shows counts. Example: count 2500, used 1200 gives
    // "(1k/2k)", where the first figure is the unused remainder and format drops everything below
    // whole thousands; used 0 or equal to count shows only "(2k)".
    if (count > 0 && parent != null) {
      txt.append("  (");
      if (used > 0 && used != count) {
        format(txt, count - used);
        txt.append("/");
      }
      format(txt, count);
      txt.append(")");
    }
    if (embed != null) {
      txt.append("  -> ");
      txt.append(embed.value);
    }
    renderInfo.setText(txt.toString());

    if (embed != null && embed.icon != null)
      renderName.setIcon(embed.icon);
    else
      renderName.setIcon(icon);

    if (mode == NORMAL) {
      if (useBold)
        renderName.setFont(boldFont);
      else
        renderName.setFont(normalFont);
      renderName.setForeground(Color.BLACK);
      renderInfo.setForeground(Color.BLACK);
    }
    else {
      renderName.setFont(normalFont);
      renderName.setForeground(Color.DARK_GRAY);
      renderInfo.setForeground(Color.GRAY);
    }

    return render;
  }

  private void format(StringBuilder bld, long count)
  {
    if (count >= 1000) {
      bld.append(count / 1000);
      bld.append("k");
    }
    else {
      bld.append(count);
    }
  }

  protected void sortByCount()
  {
    Collections.sort(children, new Comparator<T>() {
      @Override
      public int compare(T o1, T o2)
      {
        return (int) (o2.count - o1.count);
      }
    });
  }

  protected void sortByName()
  {
    Collections.sort(children, new Comparator<T>() {
      @Override
      public int compare(T o1, T o2)
      {
        return o1.value.compareTo(o2.value);
      }
    });
  }

  /**
     Show all child nodes.
   **/
  public void expandAll(JTree tree, TreePath path)
  {
    // a node with a single embedded sub-node is not expanded
    if (embed != null && children.size() == 1)
      return;

    // Each child's path extends the given path, so the caller must pass a path that ends at this
    // node.
    for (int i = 0; i < children.size(); i++) {
      children.get(i).expandAll(tree, path.pathByAddingChild(children.get(i)));
    }
    tree.expandPath(path);
  }

  public void insert(T node)
  {
    node.parent = this;
    children.add(0, node);
  }

  public ArrayList<T> findStartsWith(String prefix)
  {
    ArrayList<T> found = new ArrayList<T>();
    for (int i = 0; i < children.size(); i++) {
      T child = children.get(i);
      if (child.value.startsWith(prefix))
        found.add(child);
    }

    if (found.isEmpty())
      return null;
    else
      return found;
  }

  /**
   * Only the first call with a nonzero count has an effect: it sets used to the full count and
   * adds that amount to each ancestor, so calling again does not count twice.
   */
  public void markUse()
  {
    if (count > 0 && used == 0) {
      // mark and propagate up
      used = count;
      if (parent != null)
        parent.markUsed(used);
    }
  }

  private void markUsed(long use)
  {
    used += use;
    if (parent != null)
      parent.markUsed(use);
  }

  /**
   * The mode argument is only passed down; a node ends UNUSED when it has no children or every
   * child ends UNUSED, so leaves without an override always become UNUSED.
   */
  public void consolidate(int mode)
  {
    // this node is unused if all children are unused
    this.mode = UNUSED;

    // check children
    for (int i = 0; i < children.size(); i++) {
      children.get(i).consolidate(mode);
      if (children.get(i).mode == NORMAL)
        this.mode = NORMAL;
    }
  }

  public void getPopup(final Wizard wiz, JPopupMenu m)
  {
    // node specific commands are added by subclasses
  }
}
