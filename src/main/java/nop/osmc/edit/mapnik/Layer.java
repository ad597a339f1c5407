package nop.osmc.edit.mapnik;

import java.awt.Color;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osmc.MapComposer;
import nop.osmc.Options;
import nop.osmc.edit.Customization;
import nop.tool.OrderHandler;
import nop.tool.OrderedRecord;

/** 
 * Eine Mapnik-Typ-Definition.
 */
public class Layer extends Record implements OrderedRecord
{   public static final OrderHandler orderHandler= new OrderHandler();
    public String                 name;
    public long                   order;  // Lesereihenfolge in Mapnik-Datei
    public String                 comment;// Text der Liste
    public Choice                 type= new Choice(new LayerType());       // Typ
    public boolean                hasLevels;
    public boolean                canOverlap;
    public boolean                canInterlap;
    public boolean                darkenLines;
    public boolean                curved;                           // gerundet
    public Choice                 customize=                        // Beschriftung
                                  new Choice(new Customization());
    public Color                  textColor=new Color(0xFFFFFF);    // RGB
    public long                   textSize;
    public Color                  haloColor=new Color(0xFFFFFF);
    public long                   haloSize;
    public boolean                above;
    public long                   zoomOffset;
    public long                   zoomFactor;
    public String                 styles;
    public String                 layers;

public  Layer()
{   canOverlap= false;
}//constructor

//*******************************************************************************************************

public void  define()throws NoSuchFieldException,IllegalAccessException
{   long showFile= 12;
    addFieldList(new FieldBase[]{   new  FieldString("name",          "Name", 512)
                                        ,new  FieldString("comment",       "Bemerkung")
                                        ,new  FieldChoice("type",          "Typ")
                                        ,new  FieldLong  ("order",         "", 12)
                                        ,new  FieldString("styles",        "Style Datei", showFile)
                                        ,new  FieldString("layers",        "Layer Datei", showFile)
                                        ,new  FieldChoice("customize",     "Text")
                                        ,new  FieldLong  ("textSize",      "Größe", 524288)
                                        ,new  FieldColor ("textColor",     "TF")
                                        ,new  FieldLong  ("haloSize",      "Halo",  524288)
                                        ,new  FieldColor ("haloColor",     "HF")
                                        ,new  FieldSwitch("above",         "darüber")
                                        ,new  FieldSwitch("canOverlap",    "Überlagerung", showFile)
                                        ,new  FieldLong  ("zoomOffset",    "Zoom",  524288)
                                        ,new  FieldSwitch("hasLevels",     "Höhen", showFile)
                                        ,new  FieldLong  ("zoomFactor",    "Faktor",524288)
                                        ,new  FieldSwitch("darkenLines",   "Dunkler", showFile)
                                        ,new  FieldSwitch("curved",        "Gerundet", (Options.doIgor() ? 0: 4))
                                        ,new  FieldSwitch("canInterlap",    "Überlappung", showFile)
                                     });
    addIndexList(new Index[]{new Index("nach Reihenfolge", new String[]{"order"})});
}//define

// Text in Combo bzw. Drucken aller Records
@Override
public String toString(){return name; }

@Override
public long getOrder(){return order; }
@Override
public void setOrder(long o){ order= o; }
@Override
public void setNextOrder(){ orderHandler.setNextOrder(this, MapComposer.la); }
}//class
