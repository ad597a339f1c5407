/*
 * Fills a link-selection combo with layers of one type, adding each layer's name and id. readData
 * walks the view from its top to eof and keeps each record that passFilter accepts. A type of -1
 * accepts every layer, and POINT also accepts both marking types.
 */
package nop.osmc.edit.mapnik;

import java.util.ArrayList;

import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.data.Link;
import nop.ndsc.editor.LinkSelectionData;
import nop.ndsc.table.FieldLink;

public class LayerFilter  extends LinkSelectionData<Layer>
{   private long  type;   // -1: alle

public void  setType( long t){ type= t; }

protected void  readData(ArrayList<ComboContent>
                         comboModel, View<Layer> view, Link link, FieldLink field, Record rec) throws IllegalAccessException
{   Layer item= view.goTop();
    while(!view.eof())
    { if(passFilter( item.id, item))
        comboModel.add(new ComboContent( item.toString(), item.id));
      item= view.skip();
    }
}//readData

protected boolean  passFilter( long id, Record rec)
{   Layer layer= (Layer)rec;
    long  layerType= layer.type.getID(); // in Datenbank ist Editorsicht zu spät
    // Example: with type 0 (POINT), layers with ID 0, 7 or 8 pass. With type 2 only LINE layers
    // pass.
    return type == -1 || layerType == type
            || ( type == LayerType.POINT && (layerType == LayerType.MARK1 || layerType == LayerType.MARK2));
}

}//class
