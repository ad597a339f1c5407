/*
 * Fills a link-selection combo with NavitDef entries, walking the view from top to eof and adding
 * each match's name and id. Only entries whose topo ID equals type pass, and -1 lets all of them
 * pass.
 */
package nop.osmc.edit.navit;

import java.util.ArrayList;

import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.data.Link;
import nop.ndsc.editor.LinkSelectionData;
import nop.ndsc.table.FieldLink;

public class NavitFilter extends LinkSelectionData<NavitDef>
{   private long type;   // -1: alle

public void  setType( long t){ type= t; }

@SuppressWarnings("unchecked")
protected void  readData(ArrayList<ComboContent> comboModel, View<NavitDef> view, Link link, FieldLink field, Record rec) throws IllegalAccessException
{   NavitDef item= view.goTop();
    while(!view.eof())
    { if(passFilter(item.id, item))
      comboModel.add(new ComboContent( item.toString(), item.id));
      item= view.skip();
    }
}//readData

protected boolean  passFilter( long id, Record rec )
{   NavitDef nd= (NavitDef)rec;
    return type == -1 || nd.topo.getID() == type;
}

}//class
