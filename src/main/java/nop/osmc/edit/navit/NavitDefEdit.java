/*
 * Builds the form for a NavitDef. The widgets share the names of the record's fields, with the
 * topo combo and the routing checkbox on one line and the name below.
 */
package nop.osmc.edit.navit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nop.ndsc.Editor;
import nop.ndsc.Table;

public class NavitDefEdit  extends Editor<NavitDef>
{
    public JTextField                   name;
    public JComboBox                    topo;
    public JCheckBox                    routable;

public NavitDefEdit(     Table<NavitDef> tbl)
{   super(tbl);
}

public void  define(JPanel frame, JPanel pane)
{
    line("Typ",new Object[]{topo= new JComboBox(), routable= new JCheckBox("routingfähig")});
    line("Name",name= new JTextField());
}//define
}//class
