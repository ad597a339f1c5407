/*
 * Implements every TreeHook callback as a no-op, and popupStart returns false.
 */
package nop.ndsc.lister;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import nop.ndsc.Record;
import nop.ndsc.View;

/**
 *    Implementation des NullDesignpatterns.
 *    */
public class TreeHookAdapter<T extends Record> implements TreeHook <T>
{

  @Override
  public void define(AbstractTree<T> tree)
  { }

  @Override
  public boolean popupStart(JPopupMenu menu, JTree tree, View<T> view, TreePath path)
  {
    return false;
  }

  @Override
  public void popupEnd(JPopupMenu menu, JTree tree, View<T> view, TreePath path)
  { }
}
