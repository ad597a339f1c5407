/*
 * Holds one Mapnik layer definition as a database record: its name, type, label and halo settings,
 * zoom adjustments and the paths of its style and layer files. define() registers the public
 * fields with the record framework and sets one index on the read order. The flags chosen there
 * keep some fields out of the list or the display. Read order is handled by the one static
 * OrderHandler shared by all layers, and the OrderedRecord methods at the end let that handler
 * read and change it.
 */
package nop.osmc.edit.mapnik;

import java.awt.Color;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldColor;
import nop.ndsc.table.FieldFlags;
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
    /**
     * The choice IDs are the LayerType constants, which the editor, LayerFilter and
     * LayerListerHook compare against.
     */
    public Choice                 type= new Choice(new LayerType());       // Typ
    public boolean                hasLevels;
    public boolean                canOverlap;
    public boolean                canInterlap;
    public boolean                darkenLines;
    public boolean                curved;                           // gerundet
    public Choice                 customize=                        // Beschriftung
                                  new Choice(new Customization());
    /**
     * The defaults of 0xFFFFFF give white text and halo, fully opaque.
     */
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
{   long showFile= FieldFlags.NO_LIST | FieldFlags.NO_SHOW;
    // The first argument of each field must match a public field above. HIDE_ZERO keeps a size,
    // offset or factor of 0 from being shown. The curved switch is listed only when
    // Options.doIgor() is true and otherwise gets NO_LIST.
    addFieldList(new FieldBase[]{   new  FieldString("name",          "Name", FieldFlags.REQUIRED)
                                        ,new  FieldString("comment",       "Bemerkung")
                                        ,new  FieldChoice("type",          "Typ")
                                        ,new  FieldLong  ("order",         "", FieldFlags.NO_LIST | FieldFlags.NO_SHOW)
                                        ,new  FieldString("styles",        "Style Datei", showFile)
                                        ,new  FieldString("layers",        "Layer Datei", showFile)
                                        ,new  FieldChoice("customize",     "Text")
                                        ,new  FieldLong  ("textSize",      "Größe", FieldFlags.HIDE_ZERO)
                                        ,new  FieldColor ("textColor",     "TF")
                                        ,new  FieldLong  ("haloSize",      "Halo",  FieldFlags.HIDE_ZERO)
                                        ,new  FieldColor ("haloColor",     "HF")
                                        ,new  FieldSwitch("above",         "darüber")
                                        ,new  FieldSwitch("canOverlap",    "Überlagerung", showFile)
                                        ,new  FieldLong  ("zoomOffset",    "Zoom",  FieldFlags.HIDE_ZERO)
                                        ,new  FieldSwitch("hasLevels",     "Höhen", showFile)
                                        ,new  FieldLong  ("zoomFactor",    "Faktor",FieldFlags.HIDE_ZERO)
                                        ,new  FieldSwitch("darkenLines",   "Dunkler", showFile)
                                        ,new  FieldSwitch("curved",        "Gerundet", (Options.doIgor() ? 0: FieldFlags.NO_LIST))
                                        ,new  FieldSwitch("canInterlap",    "Überlappung", showFile)
                                     });
    // Sorts on order, the same value the OrderHandler assigns and moves, so the list follows the
    // read order of the Mapnik file.
    addIndexList(new Index[]{new Index("nach Reihenfolge", new String[]{"order"})});
}//define

// Text in Combo bzw. Drucken aller Records
@Override
public String toString(){return name; }

@Override
public long getOrder(){return order; }
@Override
public void setOrder(long o){ order= o; }
/**
 * LayerEdit.endEdit calls this after each edit. It passes this record and MapComposer.la to the
 * shared handler.
 */
@Override
public void setNextOrder(){ orderHandler.setNextOrder(this, MapComposer.la); }
}//class
