/*
 * Swing edit form for Statistic records. The constructor passes the table to Editor, and define
 * lays out a single row with a topology combo box and text fields for tag, value and count.
 */
package nop.osmc.wizard;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;

public final class StatisticEdit extends Editor<Statistic> {

   //-------------------------------------------------------------
   // Elemente

   public JTextField tag,value,count;

   public JComboBox topo;

   //-------------------------------------------------------------

   public StatisticEdit(Table<Statistic> tbl) {
      super(tbl);
   } // end StatisticEdit

   //-------------------------------------------------------------

   public void define(JPanel frame,JPanel pane) {
      // The widgets use the same names as the Statistic fields topo, tag, value and count, and
      // appear in the same order.
      line("Verwendung"
         , topo =new JComboBox()
         , tag  =new JTextField(15)
         , value=new JTextField(15)
         , count=new JTextField()
         );
   } // end define

   //-------------------------------------------------------------
} // end class StatisticEdit
