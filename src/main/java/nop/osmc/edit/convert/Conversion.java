/*
 * Holds one tag-conversion rule for OSM elements as a table record, with its condition rows
 * (ConvertRule) and action rows (ConvertAction) linked to it by their "conversion" field. prepare
 * must run first: it loads those child rows into the conditions and actions lists, and matches,
 * getMatch, executeActions and removeEvaluatedTags then work only on these lists. matches tests an
 * element against every condition, and executeActions applies the actions in list order. The
 * REPLACE_TAG action calls back into removeEvaluatedTags. The order field holds the evaluation
 * order and is assigned through the shared static OrderHandler.
 */
package nop.osmc.edit.convert;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.lister.ListerHookAdapter;
import nop.ndsc.lister.ListerPanel;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osm.DataFile;
import nop.osm.NodeStore;
import nop.osm.OSMElement;
import nop.osm.OSMOutputFile;
import nop.osmc.MapComposer;
import nop.osmc.edit.Profile;
import nop.osmc.generator.ClusterIndex;
import nop.osmc.generator.Reporter;
import nop.tool.OrderHandler;
import nop.tool.OrderedRecord;

/**
 * Tabellen-Datensatz für 1 Regel für die Umsetzung von Tags eines Elementes (Way, Nodes, Area)
 */
public class Conversion extends Record implements OrderedRecord
{
    /**
     * Hands the lister to the same static orderHandler that setNextOrder uses, so move keys and
     * order values come from one handler.
     */
    public static class ListerHook extends ListerHookAdapter<Conversion>
    {
        public void define(ListerPanel<Conversion> lister)
        {
            orderHandler.defineMoveKeys(lister);                        
        }
    }      
    
    /**
     * Static, so every Conversion record and the ListerHook share this one handler.
     */
    public static final OrderHandler orderHandler = new OrderHandler();   
    
    public String name;
    /**
     * These single-condition columns are flagged DEPRECATED in define; matching in this class
     * reads only the conditions list.
     */
    public String tag;

    public String value;
    public boolean and;
    
    //fakultativ für zweites Tag mit UND
    public String tag2;
    public String value2;

    /**für verschiedene Aktionen
    0=Outline
    1=Text erweitern
    2=Tag setzen
    3=Tag ersetzen
    4=Item Marke 
    5=Tag anzeigen
    6=Namen kürzen
    7=Name
    8=Flächenmarke
    9=Capture (Kopie ausgeben)
    10= Tag löschen 
    11= Element löschen
    12= Sprachvarianten kombinieren */    
    public long action;

    /**verweist auf Kartenelement für Extraktion in Tabelle Map*/
    public String outline;
    
    /**Tag für Ersatz, ggf. leer für Tag behalten*/
    public String destTag;
    
    /**Verweis auf Regelzuweisung zur Bestimmung Kartenebene*/
    public long rule;
    
    /**Auswertungsreihenfolge*/
    public long order;
    
    public boolean last;
    
    public boolean forWay;
    public boolean forNode;
    
    /**
     * Is null until prepare runs, so matches, getMatch and removeEvaluatedTags need prepare first.
     */
    public ArrayList<ConvertRule> conditions;
    /**
     * prepare fills it in the order the rows come from MapComposer.ca, and executeActions runs the
     * actions in that order.
     */
    public ArrayList<ConvertAction> actions;
    
    /**
     * Registers the columns by field name; the legacy single-condition columns stay but carry
     * DEPRECATED, and order is hidden from list and form.
     */
    public void define() throws NoSuchFieldException, IllegalAccessException
    {
        addFieldList(new FieldBase[] 
            {
                new FieldString("name", "Name", FieldFlags.REQUIRED),                
                new FieldString("tag", "Tag", FieldFlags.DEPRECATED),
                
                new FieldString("value", "Wert", FieldFlags.DEPRECATED),
                new FieldString("outline", "Ersatz Wert", FieldFlags.DEPRECATED),
                new FieldLong("action", "Aktion", FieldFlags.DEPRECATED),                

                new FieldSwitch("and", "und", FieldFlags.DEPRECATED),                
                new FieldString("tag2", "Tag", FieldFlags.DEPRECATED),
                new FieldString("value2", "Wert", FieldFlags.DEPRECATED),
                
                new FieldString("destTag", "Ersatz Tag", FieldFlags.DEPRECATED),                         
                new FieldLong("rule", "Regel", FieldFlags.DEPRECATED),

                new FieldSwitch("last", "Abbrechen"),
                new FieldLong("order", "--", FieldFlags.NO_LIST | FieldFlags.NO_SHOW), 
                new FieldSwitch("forWay", "Weg"),
                new FieldSwitch("forNode", "POI")
            });
        
        // This is the only index, and it is over order.
        addIndexList(new Index[] 
        {
            new Index("Auswertungsreihenfolge", "order")
        });
    }    
    
    @Override
    public String toString()
    {
        // name is a REQUIRED column, so every stored record has listing text.
        return name;
    }
    
    @Override
    public void setNextOrder()
    {
        // Delegates to the shared orderHandler, passing MapComposer.co.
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
    
    /**
     * Reads this conversion's child rows into RAM once, so matching does not go back to the
     * tables. The filters set on MapComposer.cr and MapComposer.ca stay in place after the call.
     * It always returns true.
     */
    public boolean prepare(Profile profile)
    {
        // Creates new lists on each call, so calling prepare again does not duplicate entries.
        conditions = new ArrayList<>();
      
        /*beim Start einmal die Daten der Bedingungen 1x einlesen 
        damit dann nur noch die Daten im RAM genutzt werden*/
        MapComposer.cr.clearFilter();
        // clearFilter runs first; otherwise a filter left by a previous prepare for another
        // conversion would still apply together with this one.
        MapComposer.cr.addFilter("conversion", id);

        ConvertRule cond = MapComposer.cr.goTop();

        while (!MapComposer.cr.eof())
        {
            conditions.add(cond);
            // Each condition builds its MatchRule here; ConvertRule.matches and getMatch rely on
            // it.
            cond.prepare();
            cond = MapComposer.cr.skip();
        }     
        
        actions = new ArrayList<>();
        MapComposer.ca.clearFilter();
        MapComposer.ca.addFilter("conversion", id);

        ConvertAction act = MapComposer.ca.goTop();

        while (!MapComposer.ca.eof())
        {
            actions.add(act);
            act = MapComposer.ca.skip();
        }        
        
        return true;
    }
    
    /**
     * Prüfen ob alle Bedingungen des Elementes erfüllt sind
     * @param item das zu prüfende Element
     * @param clusters Cluster-Index für die Bedingungen
     */
    public boolean matches(OSMElement item, ClusterIndex clusters)
    {        
        // All conditions must hold (AND), and the first failure ends the check. An empty list
        // matches every element.
        for (ConvertRule condition : conditions)
        {
            if (!condition.matches(item, clusters))
                return false;
        }
        
        // Statistics are counted only after the whole set matched, so a partly matching element
        // leaves no counts.
        for (ConvertRule condition : conditions)
            condition.updateStatistics(item);    
        
        return true;
    }
    
    /**
     * Returns the first non-null getMatch result in condition order. It returns null if no
     * condition answers or the list is empty.
     */
    public String getMatch(String matchTag)
    {
        String match = null;
        
        for (ConvertRule condition : conditions)
        {
            match = condition.getMatch(matchTag);
            
            if (match != null)
                break;
        }
        
        return match;
    }

    /**
     * Runs the actions in order; each one sees tag changes made by earlier ones. The first false
     * result, which only REMOVE_OBJECT gives, skips the rest and tells the caller to drop the
     * element.
     */
    public boolean executeActions(DataFile data, OSMOutputFile capture, NodeStore cache, Reporter reporter, OSMElement item) throws XMLStreamException
    {
        for (ConvertAction action : actions)
        {
            if (!action.execute(this, data, capture, cache, reporter, item))
                return false;
        }
        
        return true;
    }
    
    /**ursprüngliche Tags aus den Bedingungen entfernen*/    
    public void removeEvaluatedTags(OSMElement item)
    {
        // Removes the tag of every condition, whatever its comparison kind; a tag shared by
        // several conditions is just removed again.
        for (ConvertRule condition : conditions)
            item.removeTag(condition.getTag());
    }    
}
