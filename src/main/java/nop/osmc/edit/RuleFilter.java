/*
 * Supplies combo choices for map-rule links and checks which rules are allowed. A rule passes if
 * it matches the tag and postfix (each ignored when null) and the topology id (ignored when -1).
 * When cut is positive, its value must also have '_' at position cut-1. A passing rule is listed
 * under its value minus the first cut characters, linked to its id.
 */
package nop.osmc.edit;

import java.util.ArrayList;

import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.data.Link;
import nop.ndsc.editor.LinkSelectionData;
import nop.ndsc.table.FieldLink;

public class RuleFilter extends LinkSelectionData<MapRule>
  {
  private long type;
  private String tag;
  private String postfix;
  private int cut;
  boolean active;
  
  public RuleFilter( String tag, long type, int cut )
    {
    this.tag = tag;
    this.type = type;
    this.cut = cut;
    }
  
  public void setType( long type, int cut )
    {
    this.type = type;
    this.cut = cut;
    } 

  public long getType()
    {
    return type;
    }
  
  public void setTag( String tag, String postfix)
    {
    this.tag = tag;
    this.postfix = postfix;
    } 

  protected void readData(ArrayList<ComboContent> comboModel, View<MapRule> view,Link link, FieldLink field, Record rec) throws IllegalAccessException
    { 
    MapRule item = view.goTop();
    while( !view.eof() )
      {
      if( passFilter(item.id,item) )
        comboModel.add(new ComboContent(item.value.substring(cut),item.id));
      item = view.skip();
      }
    }
  
  protected boolean passFilter(long id, Record rec)
    {
    MapRule item = (MapRule)rec;
    // With cut 5, "base_white" passes because charAt(4) is '_'.
    return (tag==null || item.tag.equals(tag)) && (postfix==null || item.value.endsWith(postfix)) && (type==-1L || item.topo.getID()==type) && (cut<=0 || item.value.charAt(cut-1)=='_');
    }
  }
