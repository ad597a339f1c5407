package nop.ndsc.lister;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import nop.ndsc.Record;
import nop.ndsc.View;

/**
 * Lets application code adjust a tree and its popup menu. TreeHookAdapter gives an empty base to
 * extend.
 */
public interface TreeHook<T extends Record>
{
  /**
   *    Wird aufgerufen, um den Baum anwendungsspezifisch einzurichten.
   *    */
  void define(AbstractTree<T> tree);

  /**
   *    Wird am Anfang des Popup-Menüs aufgerufen, um das Menü - entsprechend des
   *  Baumes - zu beeinflussen.
   *    */
  boolean popupStart(JPopupMenu menu, JTree tree, View<T> view, TreePath path);

  /**
   *   Wird am Ende des Popup-Menüs aufgerufen.
   *   */
  void popupEnd(JPopupMenu menu, JTree tree, View<T> view, TreePath path);
}
