/*
 * Holds one Navit type definition as a record: a topo class choice, a name and a routing flag.
 * define registers these three fields and an index on the name. toString gives the name for list
 * display.
 */
package nop.osmc.edit.navit;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osmc.edit.TopoClass;

public class NavitDef extends Record
{
    public String               name;
    public Choice               topo= new Choice(new TopoClass());
    public boolean              routable;

public void  define()throws NoSuchFieldException,IllegalAccessException
{
    addFieldList(new FieldBase[]{new FieldChoice("topo", "Topo")
                                        ,new FieldString("name", "Name")
                                        ,new FieldSwitch("routable", "Routing")
                                });
    // Sorts the list by name, which may be empty because the field is not flagged REQUIRED.
    addIndexList(new Index[]   {new Index("nach Name", "name")});
}//define

// Anzeige in der Liste
@Override
public String toString(){ return name; }
}//class
