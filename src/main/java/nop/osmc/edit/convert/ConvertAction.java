/*
 * Holds one action row of a Conversion: one of thirteen action kinds (Type), a target tag and
 * value, an optional link to a MapRule, and a kind-specific switch, param. execute applies the
 * kind to an OSM element while converting. It either changes the element's tags in place or writes
 * new derived elements (outlines, marker nodes) to the DataFile. It returns false only for
 * REMOVE_OBJECT, which makes executeActions stop. Type also drives ConvertActionEdit: hasRule,
 * hasTag and hasValue decide which inputs are enabled, and params supplies the checkbox label.
 * minLength is static state, set through setMinLength and read by MARKER.
 */
package nop.osmc.edit.convert;

import java.util.HashMap;

import javax.xml.stream.XMLStreamException;

import nop.Log;
import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.data.Link;
import nop.ndsc.lister.ListerHookAdapter;
import nop.ndsc.lister.ListerPanel;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osm.DataFile;
import nop.osm.NodeStore;
import nop.osm.OSMElement;
import nop.osm.OSMNode;
import nop.osm.OSMOutputFile;
import nop.osm.OSMRelation;
import nop.osm.OSMWay;
import nop.osm.WayMarker;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.generator.Reporter;
import nop.osmc.generator.Statistics;
import nop.tool.OrderHandler;
import nop.tool.OrderedRecord;

public class ConvertAction extends Record implements OrderedRecord
{
    /**
     * Static and shared by all action rows and their ListerHook.
     */
    public static final OrderHandler orderHandler = new OrderHandler();   
    /**
     * Shared by all actions: MARKER places a mark only on ways whose marker distance exceeds it,
     * unless param is set. It is 0 until setMinLength is called.
     */
    private static int minLength;
    
    public static class ListerHook extends ListerHookAdapter<ConvertAction>
    {
        public void define(ListerPanel<ConvertAction> lister)
        {
            orderHandler.defineMoveKeys(lister);                        
        }
    }       

    /**
     * Each label's array index equals its constant; for example, index 4, "Icon einblenden", is
     * MARKER. ConvertActionEdit treats the combo's selected index as this constant.
     */
    public static class Type extends ChoiceDef
    {
        public static final int OUTLINE=0;
        public static final int ADD_TEXT=1;
        public static final int ADD_TAG=2;
        public static final int REPLACE_TAG=3;
        public static final int MARKER=4;
        public static final int SHOW_TAG=5;
        public static final int LIMIT_TEXT=6;
        public static final int SET_NAME=7;
        public static final int AREA_MARKER=8;
        public static final int CAPTURE=9;
        public static final int REMOVE_TAG=10;
        public static final int REMOVE_OBJECT=11;
        public static final int LANGUAGE=12;
        
        /**
         * Holds the param checkbox label per kind. Kinds without an entry (all except 4, 5 and 12)
         * hide the checkbox in the editor.
         */
        public HashMap<Integer, String> params=new HashMap<>();
        
        public Type()
        {
            super(new String[] {"Kopie/Overlay erzeugen", "Tag mit Text erweitern", "Tag setzen", "Tag austauschen",  "Icon einblenden", "Tag in Namen übernehmen", "Text kürzen", "Tag zu Namen machen",  "Icon auf Fläche setzen", "Objekt notieren", "Tag entfernen", "Objekt entfernen", "Sprachvarianten zusammenfassen"});
            params.put(SHOW_TAG, "in Klammern setzen");
            params.put(MARKER, "auch kurze Wege");
            params.put(LANGUAGE, "in Klammern setzen");
        }
        
        /**
         * These are the kinds that read the rule link, and they match the branches in execute that
         * use rule.
         */
        public static boolean hasRule(long index)
        {
            return (index == Type.OUTLINE || index == Type.MARKER || index==Type.AREA_MARKER);
        }        
        
        /**
         * CAPTURE and the rule kinds use no tag; for example, hasTag(4) is false and hasTag(5) is
         * true.
         */
        public static boolean hasTag(long index)
        {
            return index != Type.CAPTURE && !hasRule(index);
        }
        
        /**
         * These are the tag kinds except SET_NAME and REMOVE_TAG, which read only the tag; for
         * example, hasValue(7) is false and hasValue(2) is true.
         */
        public static boolean hasValue(long index)
        {
            return index != Type.SET_NAME && index != Type.REMOVE_TAG && hasTag(index);
        }
        
        /**
         * True for the two kinds whose execute branch writes value under tag and registers it in
         * Statistics.
         */
        public static boolean setsTag(long index)
        {
            return index == Type.ADD_TAG || index == Type.REPLACE_TAG;
        }        
    }
    
    /**
     * Goes on generated outlines and marker nodes, holding the linked MapRule's layer id as a
     * decimal string.
     */
    public static final String RENDER_LAYER="render_layer";
    /**
     * For relations, AREA_MARKER only records the MapRule id under this tag; no node is created at
     * that point.
     */
    public static final String AREA_MARKER_REQUEST="area_marker_request";

    /**
     * Links to the parent Conversion; ConvertActionEdit.startEdit sets it from the stored parent
     * id.
     */
    public Link conversion;
    /**
     * Its id is one of the Type constants and selects the switch branch in execute.
     */
    public Choice action=new Choice(new Type()); 
    
    public String tag;
    public String value;
    
    /**für Aktion Outline(0), POI(4) und Flächenmarke(8): Verweis auf die Kartenregel für Zuordnung Layer */
    public Link rule=new Link();
       
    /**Spezial-Eigenschaft (je nach Aktion), z.b. Klammern (Strings in Klammern) oder auch kurze Wege*/
    public boolean param;
    
    public long order;
    
    /**
     * This is not a table column. Only the AREA_MARKER branch for ways reads it: when true, the
     * MapRule is fetched by id from tblMapRule's access view instead of through rule.getRecord().
     */
    public boolean isVirtual;
       
    
    public ConvertAction()
    {
        super();
        conversion=new Link();
    }
    
    /**
     * The only index is over order, and param is shown as "Spezial".
     */
    public void define() throws NoSuchFieldException, IllegalAccessException
    {
        addFieldList(new FieldBase[] 
            {
                new FieldLink("conversion", "Ersetzung",  "Outline", "name", FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
                new FieldChoice("action", "Aktion"),
   
                new FieldLink("rule", "Regel",  "MapItem", "value"),
                
                new FieldString("tag", "Ersatz Tag"),
                new FieldString("value", "Ersatz Wert"),

                new FieldLong("order", "--", FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
                
                new FieldSwitch("param", "Spezial")
            });
        
        addIndexList(new Index[] 
        {
            new Index("Auswertungsreihenfolge", "order")
        });        
    }
    
    @Override
    public void setNextOrder()
    {
        // Uses the same call as Conversion, with the static handler of this class.
        orderHandler.setNextOrder(this, MapComposer.co);
    }
    @Override    
    public long getOrder()
    {
        return order;
    }    
    @Override
    public void setOrder(long order)
    {
        this.order = order;
    }    
    
    @Override
    public String toString()
    {
        // Shows the label of the chosen kind, so the list displays the action name.
        return action.get();
    }
    
    /*
    Führt die Aktion auf dem Element aus,
    liefert false, wenn das Objekt entfernt werden soll
    */
    public boolean execute(Conversion conversion, DataFile data, OSMOutputFile capture, NodeStore cache, Reporter reporter, OSMElement item) throws XMLStreamException
    {        
        // The int cast of the choice id selects the branch. An id that matches no constant does
        // nothing and returns true.
        switch ((int) action.getID())
        {
            case Type.CAPTURE:
                // Writes the element unchanged to the capture file, if one was given.
                if (capture != null)
                    capture.write(item);                
                break;
            case Type.OUTLINE:
                // Type 1 is cast to OSMWay and needs a cache, while type 2 is cast to OSMRelation
                // and needs none. Any other element, or a way without a cache, gets no outline.
                if (item.isType(1) && cache != null)  
                {
                    OSMWay way=(OSMWay) item;                
                   
                    if (ruleValid())
                    {                      
                        // Creates a new element and writes it to data, leaving the source way
                        // unchanged. It carries map_overlay set to the rule's value plus the
                        // rule's layer id, and the tag is counted under type 1.
                        OSMElement outline=way.createOutline();    
                        String value=(String) rule.get("value");
                        outline.setTag("map_overlay", value);      
                        outline.setTag(RENDER_LAYER, Long.toString(((MapRule) rule.getRecord()).layer.getID()));                        
                        Statistics.registerTag(1, "map_overlay", value);
                        data.write(outline);
                    }
                    else
                        Log.error("Invalid rule in action "+action.get()+" for "+conversion.name);
                }
                else if (item.isType(2)) 
                { 
                    if (ruleValid())
                    {
                        OSMRelation outline=((OSMRelation) item).createOutline();           
                        String value=(String) rule.get("value");
                        // A relation's outline is also marked as a multipolygon; its statistics
                        // are counted under type 1, as for ways.
                        outline.setTag("type", "multipolygon");
                        outline.setTag("map_overlay", value);                
                        outline.setTag(RENDER_LAYER, Long.toString(((MapRule) rule.getRecord()).layer.getID()));                        
                        Statistics.registerTag(1, "map_overlay", value);
                        data.write(outline);
                    }
                    else
                        Log.error("Invalid rule in action "+action.get()+" for "+conversion.name);                      
                }               
                break;
            case Type.LIMIT_TEXT:
                limitTextLength(item);
                break;                
            case Type.LANGUAGE:
                // Reads the variant key tag + ":" + value; for example, tag "name" and value "de"
                // read "name:de".
                String val=item.getTag(tag+":"+value);
                if (val != null)
                {
                    if (param)
                    {
                        String generalName=item.getTag(tag);
                        
                        if (generalName != null && !val.equals(generalName))
                        {
                            // With param set, the two names are combined: variant "Wien" and
                            // general "Wien Stadt" give "Wien Stadt" because the longer one
                            // contains it, while general "Vienne" gives "Wien (Vienne)".
                            if (generalName.length() > val.length() && generalName.contains(val))
                                //spezielle Benennung wenn allgemeine Bezeichnung diese enthält
                                val=generalName;
                            else
                                val +=" ("+generalName+")";
                        }
                    }
                    
                    // The base key is overwritten only when the variant existed.
                    item.setTag(tag, val);                       
                }
                
                // The prefix is built before the lambda because the lambda's parameter named tag
                // shadows the field. Every key starting with the prefix is dropped even if the
                // chosen variant was missing; the base key itself stays.
                String prefix=tag+":";                
                item.getTags().keySet().removeIf(tag -> tag.startsWith(prefix));
                break;
            case Type.SET_NAME:
                // Overwrites any existing name; if the tag is missing, nothing changes.
                String text=item.getTag(tag);
              
                if (text != null)
                    item.setTag("name", text);                
                break;
            case Type.SHOW_TAG:
                // Appends the tag's value plus this.value to the name. For example, name "Hütte",
                // tag value "1200", value " m" and param set give "Hütte (1200 m)". Without a name
                // the text starts with the tag value, and a missing tag returns at once.
                String transfer=item.getTag(tag);
                
                if (transfer == null)
                    return true;
                
                StringBuilder txt=new StringBuilder();
                
                String name=item.getTag("name");
                
                if (name != null)
                {
                    txt.append(name);
                    txt.append(" ");
                }
                
                if (param)
                    txt.append("(");
                
                txt.append(transfer);
                txt.append(this.value);
                
                if (param)
                    txt.append(")");
                
                item.setTag("name", txt.toString());
                break;                
            case Type.REMOVE_TAG:
                // Removes the configured tag only; the element is kept.
                item.removeTag(tag);
                break;
            case Type.REMOVE_OBJECT:            
                // This is the only branch returning false, so executeActions skips all later
                // actions.
                return false;              
            case Type.REPLACE_TAG:        
                 // Removes every tag tested by the parent conversion's conditions, then falls
                 // through to ADD_TAG with no break, which sets tag = value.
                 conversion.removeEvaluatedTags(item);
            case Type.ADD_TAG:
                item.setTag(tag, this.value);
                // Counts the new tag under the element's own type.
                Statistics.registerTag(item.getType(), tag, this.value);                
                break;
            case Type.ADD_TEXT:
                // Appends value after a space: old "Weg" and value "Nord" give "Weg Nord". A
                // missing tag is set to value alone.
                String oldText=item.getTag(tag);
                
                if (oldText == null)
                    item.setTag(tag, value);     
                else
                    item.setTag(tag, oldText+" "+value);                
                break;
            // For a way with a cache, builds a centre node carrying the MapRule's own tag and
            // value, the way's name and the layer id, writes it and reports it. For a relation,
            // the rule is always fetched by id, whatever isVirtual says, and only requested
            // through AREA_MARKER_REQUEST.
            case Type.AREA_MARKER:
                //Flächenmarke für Markierung auf Flächen                   
                if (item.isType(1) && cache != null)  
                {
                    OSMWay way=(OSMWay) item;     
                    way.createMarker(cache);
                    WayMarker marker=way.getMarker();
                    
                    MapRule mr=null;
                    
                    if (isVirtual)
                        mr=MapComposer.tblMapRule.getAccessView().gotoID(this.rule.getID());
                    else
                        mr=(MapRule) rule.getRecord();
                    
                    if (mr != null && mr.active)
                    {            
                       // Can return null; that case is logged as an invalid action, and no node is
                       // written.
                       OSMNode node=marker.createCenterMark(mr.tag, mr.value);
                      
                       if (node != null)
                       {                           
                            String nm=item.getTag("name");
                            
                            if (nm != null)
                                node.setTag("name", nm);        
                            
                            node.setTag(RENDER_LAYER, Long.toString(mr.layer.getID()));    
                            
                            data.write(node);
                            reporter.process(node, item, mr);
                       }
                       else
                         Log.error("Invalid action "+action.get()+" for "+conversion.name);                          
                    }
                    else
                        Log.error("Invalid rule in action "+action.get()+" for "+conversion.name);
                 }   
                else if (item.isType(2)) 
                { 
                    MapRule mr= MapComposer.tblMapRule.getAccessView().gotoID(this.rule.getID());
                    
                    if (mr != null && mr.active)            
                        item.setTag(AREA_MARKER_REQUEST, Long.toString(mr.id));                   
                    else
                        Log.error("Invalid rule in action "+action.get()+" for "+conversion.name);                      
                }                
                break;                
            // Handles ways with a cache only; relations get nothing. The mark is created if param
            // ("auch kurze Wege") is set or the distance exceeds minLength; with minLength 500 and
            // distance 300 nothing is made unless param is set.
            case Type.MARKER:       
                //Markierung als POI
                if (item.isType(1) && cache != null)  
                {
                    OSMWay way=(OSMWay) item;     
                    way.createMarker(cache);
                    WayMarker marker=way.getMarker();
                    
                    if (param || marker.getDistance() > minLength)
                    {            
                        if (ruleValid())
                        {
                            // A null node is skipped silently here, unlike AREA_MARKER, which logs
                            // it.
                            OSMNode node=marker.createMark("map_overlay", (String) rule.get("value"), param);
                            
                            if (node != null)
                            {
                                node.setTag(RENDER_LAYER, Long.toString(((MapRule) rule.getRecord()).layer.getID()));                                
                                data.write(node);      
                            }
                        }
                        else
                            Log.error("Invalid action "+action.get()+" for "+conversion.name);
                    }
                }   
                break;
        }
        
        return true;
    }

    /**
     * Returns false for an empty link, a link whose record is null, or an inactive MapRule.
     */
    private boolean ruleValid()
    {
        if (rule.isEmpty())
            return false;
        
        MapRule mr=(MapRule) rule.getRecord();
        return (mr != null && mr.active);
    }
    
    /**
     * Cuts only between words. Words are added while the text so far is shorter than maxLen, so
     * the result can exceed it. For example, maxLen 6 and "Alte Mühle am Bach" give "Alte" (4 <
     * 6), then "Alte Mühle" (10), which stops. An empty or non-numeric value leaves the tag
     * unchanged.
     */
    private void limitTextLength(OSMElement item)
    {
        String text=item.getTag(tag);
        
        if (text != null && value.length() > 0)
        {
            try 
            {
                int maxLen=Integer.parseInt(value);                
                
                // Text already within maxLen is left untouched and is not re-split.
                if (text.length() > maxLen) 
                {
                    //nur auf Wort limitieren, nicht mitten im Wort abbrechen
                    String[] parts=text.split(" ");                        
                    StringBuffer newText=new StringBuffer(parts[0]);                    
                        
                    for (int i=1; i<parts.length && newText.length() < maxLen; i++) 
                    {
                        newText.append(" ");
                        newText.append(parts[i]);
                    }                       

                    item.setTag(tag, newText.toString());
                }
            } 
            catch (NumberFormatException e) {} //ignore
        }                
    }    
    
    /**
     * Static, so it applies to every ConvertAction from the next MARKER execution on.
     */
    public static void setMinLength(int minLength)
    {
        ConvertAction.minLength=minLength;
    }
}
