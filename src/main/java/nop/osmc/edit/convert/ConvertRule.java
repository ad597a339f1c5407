/*
 * Holds one condition row of a Conversion: a tag, a comparison kind from MatchRule.Type and a
 * value, linked to its parent by the conversion field. prepare builds a MatchRule from the record,
 * and matches and getMatch delegate to it, so prepare must run first; Conversion.prepare does
 * this. The getters expose tag, condition id and value through MatchRecord. updateStatistics
 * counts the tested tag's value on a matched element.
 */
package nop.osmc.edit.convert;

import nop.ndsc.Index;
import nop.ndsc.Record;
import nop.ndsc.data.Choice;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldString;
import nop.osm.OSMElement;
import nop.osmc.generator.ClusterIndex;
import nop.osmc.generator.Statistics;

/*Bedingung & Zuordnung
Parent ist Conversion*/
public class ConvertRule extends Record implements MatchRecord 
{
    public Link conversion;
    public Choice condition=new Choice(new MatchRule.Type()); 

    public String tag;
    
    public String value;    
    
    private MatchRule matchRule;

    public ConvertRule()
    {
        super();
        conversion=new Link();
    }
    
    public void define() throws NoSuchFieldException, IllegalAccessException
    {
        addFieldList(new FieldBase[] 
            {
                new FieldLink("conversion", "Ersetzung",  "Outline", "name", FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
                new FieldString("tag", "Tag"),
                new FieldChoice("condition", "Bedingung"),             
                new FieldString("value", "Wert")
            });
        
        // The rows are indexed by tag, not by an order field, unlike actions.
        addIndexList(new Index[] 
        {
            new Index("Tag", "tag")
        });
    }
    
    @Override
    public String toString() 
    {
        return "Bedingung auf "+tag;
    }
    
    /**init from Tabellendaten for common use in RAM */
    public MatchRule prepare()
    {
        // Stores and returns a new MatchRule, replacing any earlier one.
        return matchRule=new MatchRule(this);
    }
    
    public boolean matches(OSMElement item, ClusterIndex clusters)
    {
        // matchRule is null until prepare has run.
        return matchRule.matches(item, clusters);
    }
    
    public void updateStatistics(OSMElement item)
    {
        // Counts the element's actual value, not the condition's value; a missing tag adds
        // nothing.
        String tagValue=item.getTag(tag);
           
        if (tagValue != null)            
            Statistics.registerTag(item.getType(), tag, tagValue);
    }
    
    public String getMatch(String searchTag)
    {
        return matchRule.getMatch(searchTag);
    }    

    @Override
    public String getTag()
    {
        return tag;
    }
    
    @Override
    public int getCondition()
    {
        // Narrows the choice id to int for MatchRecord.
        return (int) condition.getID();
    }

    @Override
    public String getValue()
    {
        return value;
    }
}
