package nop.ndsc.lister;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import nop.ndsc.Record;
import nop.ndsc.View;

/**
 *   Einige Framwork Methoden ermöglichen das Aufrufen von Anwendungsspezifischem
 * Programmcode. Hierzu zählt zB: das Muster der Zeilenfärbung, das Einfügen von
 * zusätzlichen Menü-Einträgen, ...
 *   */
public interface ListerHook <T extends Record>
{
  /**
   *   Um das Farbmodell der Anwendung zu definieren, oder andere Einstellungen
   * des Listers zu beeinflussen.
   *   */
  void define(ListerPanel<T> lister);

  /**
   *    Wird am Anfang des Tabellen-Popup-Menüs aufgerufen.
   */
  boolean popupStart(JPopupMenu popup, JTable list, View<T> view, int row, int column);
  
  /**
   *   Wird am Ende des Tabellen-Popup-Menüs aufgerufen.
   *   */
  void popupEnd(JPopupMenu popup, JTable list, View<T> view, int row, int column);

  /**
   *  Wird bei Doppelklick in der Liste aufgerufen. Rückgabewert gilt als
   * "Ereignis gebraucht".
   *   */
  boolean doubleClick(MouseEvent me, JTable list, View<T> view, int row, int column);
}
