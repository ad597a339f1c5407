/*
 * Implements every ListerHook callback as a no-op: define leaves the panel unchanged, popupEnd
 * adds nothing, and popupStart and doubleClick return false.
 */
package nop.ndsc.lister;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import nop.ndsc.Record;
import nop.ndsc.View;

/**
 *   Implementation des NullObjectPattern für ListerHook
 *   */
public class ListerHookAdapter<T extends Record> implements ListerHook <T>
{
  @Override
  public void define(ListerPanel<T> lister) { }

  @Override
  public boolean popupStart(JPopupMenu popup, JTable list, View<T> view, int row, int column) { return false; }

  @Override
  public void popupEnd(JPopupMenu popup, JTable list, View<T> view, int row, int column) { }

  /**
   * Returning false reports the double click as not consumed by the hook.
   */
  @Override
  public boolean doubleClick(MouseEvent me, JTable list, View<T> view, int row, int column) { return false; }
}
