/*
 * Edits one route record in a Swing form: the fields, the map-symbol preview, the parsing of a
 * render hint into rule choices, and copying the symbol to the clipboard. define builds the form
 * and its listeners, and startEdit loads the state for a record. Listener callbacks run only while
 * autoUpdate is set, and that flag is on only between the end of startEdit and endEdit or cancel.
 * previewSymbol and inputHelper react to combo and focus changes. They look up map-rule ids in
 * MapComposer.mr through find and write them with setValue. endEdit writes the route's marking
 * image to a PNG file when the route is shown.
 */
package nop.osmc.edit;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.JTextComponent;

import nop.Exec;
import nop.Log;
import nop.NopUtil;
import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.ndsc.Table;
import nop.ndsc.editor.EditorListener;
import nop.osmc.MapComposer;

public final class RouteEdit extends Editor<Route> implements ClipboardOwner
  {
  /**
   * Colour prefixes used by GroupSelectButton to group icon choices; define adds them on every
   * call, and the TreeSet ignores repeats.
   */
  public static final TreeSet<String> COLORS = new TreeSet<String>();
  /**
   * Each filter lists the map rules of one tag and topology, showing values with the first cut
   * characters removed, so "base_white" under backFilter with cut 5 appears as "white".
   */
  private RuleFilter lineFilter = new RuleFilter("route_marker",TopoClass.LINE,7);
  private RuleFilter backFilter = new RuleFilter("route_base",TopoClass.POINT,5);
  private RuleFilter iconFilter = new RuleFilter("route_marker",TopoClass.POINT,5);
  private RuleFilter textFilter = new RuleFilter("route_text",TopoClass.POINT,5);
  
  public JTextField name;
  public JCheckBox constructed;
  public JTextField osmId;
  public JTextField network;
  public JTextField type;
  public JTextField operator;
  public JTextArea description;
  public JTextField scope;
  public JTextField user;
  public JTextField renderHint;
  public JTextField total;
  public JComboBox note;
  public JTextField ref;
  public JTextField wiki;
  public JCheckBox show;
  public JCheckBox change;
  public JTextField symbol;
  public JComboBox textRule;
  public JTextField mark;
  public JComboBox lineRule;
  public JComboBox iconRule;
  public JComboBox icon2Rule;
  public JComboBox backRule;
  public JTextField distance;
  public JTextField lastUpdate;
  private JButton parseSymbol;
  private JTextField parseResult;
  private JLabel viewSymbol;
  
  /**
   * Gate for previewSymbol and inputHelper; it stays false while startEdit loads values, so
   * listeners firing during loading return early.
   */
  private boolean autoUpdate;

  /**
   * Selectors telling inputHelper which input just changed.
   */
  private static final int NONE = 0;
  private static final int LINE = 1;
  private static final int TEXT = 2;
  
  public RouteEdit(Table<Route> tbl) 
    {
    super(tbl);
    tbl.setLinkDataSource("lineRule",lineFilter);
    tbl.setLinkDataSource("backRule",backFilter);
    // icon2Rule shares iconFilter, so both icon combos offer the same rules.
    tbl.setLinkDataSource("iconRule",iconFilter);
    tbl.setLinkDataSource("icon2Rule",iconFilter);
    tbl.setLinkDataSource("textRule",textFilter);
    }

  public void define(JPanel frame, JPanel pane)
    {
    COLORS.add("black");
    COLORS.add("blue");
    COLORS.add("green");
    COLORS.add("red");
    COLORS.add("yellow");
    COLORS.add("white");
    setEditListener(new EditorListener<Route>()
      {
      public void actionOk( Route route )
        {
        }
        
      public void actionCancel()
        {
        autoUpdate = false;  
        }
      });
    // Menu action that copies the composed symbol string to the system clipboard.
    MenuAction copySymbolAction = new MenuAction("Symbol kopieren")
      {
      public void act()
        {
        copySymbol();
        }
      };
    JButton browseButton = new JButton("Browse");
    browseButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        browseItem();
        }
      });
    name = new JTextField(60);
    // The name's translate button gets this editor as parent, so using it also cancels the edit.
    line("Name",new Object[]{name,new TranslateButton("Übersetzen",name,this)});
    line("Typ",new Object[]{type=new JTextField(10),"Stand",lastUpdate=new JTextField(15),"Bemerkung",note=new JComboBox()});
    line("Referenz",new Object[]{ref=new JTextField(10),"Betreiber",operator=new JTextField(30),constructed=new JCheckBox("Name ergänzen")});
    line("Klassifizierung",new Object[]{scope=new JTextField(20),network = new JTextField(5),browseButton});
    line("Quelle",new Object[]{user=new JTextField(15),osmId=new JTextField(15),"Wiki-Symbol",wiki=new JTextField(30)});
    line("Beschreibung",new JScrollPane(description=new JTextArea(3,50),JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
    description.setLineWrap(true);
    description.setWrapStyleWord(true);
    // The description's translate button gets no parent, so the edit stays open.
    line("Länge",new Object[]{distance=new JTextField(7),"/",total=new JTextField(7),"                    ",new TranslateButton("^ Übersetzen ^",description,null)});
    line("Markierung",symbol=new JTextField(50));
    line("",new JSeparator());
    parseSymbol = new JButton("Auswerten");
    line("Karte",new Object[]{show=new JCheckBox("Markieren"),viewSymbol=new JLabel(),renderHint=new JTextField(40),parseSymbol});
    line("Hinterlegt mit ",new Object[]{lineRule=new JComboBox(),new RuleLinkEditButton("lineRule",this,TopoClass.LINE,"route_marker"),copySymbolAction.getButton(),change=new JCheckBox("Symboltag geändert")});
    line("Markierung mit",new Object[]{iconRule=new JComboBox(),new GroupSelectButton(iconRule,COLORS),new RuleLinkEditButton("iconRule",this,TopoClass.POINT,"route_marker")," und ",icon2Rule=new JComboBox(),new GroupSelectButton(icon2Rule,COLORS),new RuleLinkEditButton("icon2Rule",this,TopoClass.POINT,"route_marker")," auf ",backRule=new JComboBox(),new RuleLinkEditButton("backRule",this,TopoClass.POINT,"route_base")});
    line("Textmarkierung",new Object[]{mark=new JTextField(10)," in Farbe ",textRule=new JComboBox(),new RuleLinkEditButton("textRule",this,TopoClass.POINT,"route_text"),parseResult=new JTextField(40)});
    parseSymbol.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        // A successful parse also resets the note selection to its first entry.
        if( importSymbol(true) )
          note.setSelectedIndex(0);
        }
      });
    // The error field stays hidden until importSymbol reports a parse error.
    parseResult.setEditable(false);
    parseResult.setVisible(false);
    parseResult.setForeground(Color.RED);
    constructed.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        constructedName();
        }
      });
    lineRule.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        inputHelper(LINE);
        }
      });
    ActionListener preview = new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        previewSymbol();
        }
      };
    backRule.addActionListener(preview);
    iconRule.addActionListener(preview);
    icon2Rule.addActionListener(preview);
    textRule.addActionListener(preview);
    show.addActionListener(preview);
    mark.addFocusListener(new FocusAdapter()
      {
      public void focusLost(FocusEvent e)
        {
        inputHelper(TEXT);
        previewSymbol();
        }
      });
    }  
  
  /**
   * Sets the record's constructed flag from the checkbox, lets the route rebuild its name and
   * shows the result in the name field.
   */
  private void constructedName()
    {
    Route route = getRecord();
    route.constructed = constructed.isSelected();
    route.constructName();
    name.setText(route.name);
    }
  
  private void browseItem()
    {
    Route route = getRecord();
    String url = "http://www.openstreetmap.org/browse/relation/"+route.osmId;
    Exec.openURL(url);
    }

  /**
   * Copies the record and points currentRec at the copy while updateRecord runs, so form values
   * are written into the copy and not the record being edited. currentRec is restored before
   * rendering, so the original stays unchanged until the user confirms.
   */
  private void previewSymbol()
    {
    if( !autoUpdate )
      return;
    Route org = getRecord();
    Route tmp = (Route)org.copy();     
    currentRec = tmp;
    updateRecord();
    currentRec = org;
    showSymbol(tmp);
    }
  
  /**
   * Fills in a default rule choice when the user has left one empty. After a line is picked with
   * no background, the background becomes base_white. After mark text is entered with no text
   * colour: a yellow background gives text_black. A white, "_circle" or "_frame" background gives
   * "text_" plus the line name (line "red" gives text_red), or text_black without a line. Any
   * other case gives text_white.
   */
  private void inputHelper(int focus)
    {
    if( !autoUpdate )
      return;
    long base_white = find("route_base","base_white");
    switch(focus)
      {
      case LINE:
        if( lineRule.getSelectedIndex()>0 && backRule.getSelectedIndex()<=0 )
          setValue("backRule",base_white);
        break;
      case TEXT:
        if( mark.getText().length()>0 && textRule.getSelectedIndex()<=0 )
          {
          long base = find("route_base","base_"+backRule.getSelectedItem());
          if( base == find("route_base","base_yellow") )
            setValue("textRule",find("route_text","text_black"));
          else if( backRule.getSelectedIndex()>0 && (base==base_white || ((String)backRule.getSelectedItem()).endsWith("_circle") || ((String)backRule.getSelectedItem()).endsWith("_frame")) )  
            if( lineRule.getSelectedIndex()>0 )
              {
              String name = lineRule.getSelectedItem().toString();
              name = "text_"+name;
              setValue("textRule",find("route_text",name));
              }
            else
              setValue("textRule",find("route_text","text_black"));
          else
            setValue("textRule",find("route_text","text_white"));
          }
        break;
      }
    }
  
  /**
   * Linear scan of the map-rule view from the top; returns the id of the first rule matching both
   * tag and value, or 0 when none matches.
   */
  private long find(String tag, String value)
    {
    MapRule item = MapComposer.mr.goTop();
    while( !MapComposer.mr.eof() )
      {
      if( item.tag.equals(tag) && item.value.equals(value) )
        return item.id;
      item = MapComposer.mr.skip();
      }
    return 0;
    }

  /**
   * Prepares the form for a record. The construct checkbox is enabled only if the route is already
   * constructed or its operator is longer than two characters. A render hint shorter than 3
   * characters disables the parse button. A valid hint turns the button green and, on a route not
   * yet shown, imports the symbol and marks it shown. An invalid hint turns the button red.
   * autoUpdate is set last, so the loading above triggers no previews.
   */
  public void startEdit( Route rec )
    {
    constructed.setEnabled(rec.constructed || rec.operator.length()>2);
    MapComposer.mr.setFilter("active", true);
    if( renderHint.getText().length()<3 )
      {
      parseSymbol.setEnabled(false);
      parseSymbol.setBackground(getBackground());
      }
    else if( importSymbol(false) )
      {
      parseSymbol.setEnabled(true);
      parseSymbol.setBackground(Color.GREEN);
      if( !rec.show )
        {
        importSymbol(true);
        rec.show = true;
        }
      }
    else
      {
      parseSymbol.setEnabled(true);
      parseSymbol.setBackground(Color.RED);
      }
    if( rec.show )
      showSymbol(rec);
    else
      viewSymbol.setIcon(null);
    autoUpdate = true;
    }
  
  private void showSymbol(Route rec)
    {
    viewSymbol.setIcon(new ImageIcon(rec.getHikingMark()));
    }

  /**
   * A non-empty note always suppresses showing. A shown route has its colour index reset to 0
   * before its marking is rendered and written as PNG to its mark file. Write failures are only
   * logged.
   */
  public void endEdit(Route route)
    {
    autoUpdate = false;
    if( !route.note.isEmpty() )
      route.show = false;
    if( route.show )
      {
      route.colorIndex=0L;
      File markings = route.getMarkFile();
      RenderedImage img = route.getHikingMark();
      try
        {
        ImageIO.write(img,"png",markings);
        }
      catch(IOException e)
        {
        Log.log("Writing route image", e);
        }
      }
    }

  /**
   * Builds "line:back:icon:icon2", plus ":text:colour" when mark text exists, and does nothing
   * unless show is ticked. addIcon skips entries of at most one character, which includes a lone
   * ":" from an empty choice. Example: line "red", back "white", both icons empty, mark "X",
   * colour "black" gives "red:white:X:black".
   */
  private void copySymbol()
    {
    if( !show.isSelected() )
      return;
    Route route = getRecord();
    StringBuffer symbolDesc = new StringBuffer();
    addIcon(lineRule.getSelectedItem().toString(),symbolDesc);
    addIcon(":"+backRule.getSelectedItem().toString(),symbolDesc);
    addIcon(":"+iconRule.getSelectedItem().toString(),symbolDesc);
    addIcon(":"+icon2Rule.getSelectedItem().toString(),symbolDesc);
    String text = mark.getText();
    if( text.length() > 0 )
      {
      symbolDesc.append(":");
      symbolDesc.append(text);
      symbolDesc.append(":");
      addIcon(textRule.getSelectedItem().toString(),symbolDesc);
      }
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(symbolDesc.toString()), this);
    }
  
  private void addIcon(String sel, StringBuffer symbolDesc)
    {
    if( sel.length()>1 )
      symbolDesc.append(sel);
    }
  
  public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }

  /**
   * Parses the render hint. On failure it shows the error in the red field and revalidates the
   * parent so the newly visible field gets laid out, then returns false. With save set, it copies
   * the parsed line, background, icon and text choices into the form and ticks show.
   */
  private boolean importSymbol(boolean save)
    {
    Symbol symbol = new Symbol(renderHint.getText(),false);
    if( !symbol.isValid() )
      {
      parseResult.setText(symbol.getError());
      parseResult.setVisible(true);
      parseResult.getParent().revalidate();
      return false;
      }
    parseResult.setVisible(false);
    if( save )
      {
      setValue("lineRule",symbol.getLineID());
      setValue("backRule",symbol.getBackID());
      setValue("iconRule",symbol.getIconID(0));
      setValue("icon2Rule",symbol.getIconID(1));
      mark.setText(symbol.getText());
      setValue("textRule",symbol.getTextColor());
      show.setSelected(true);
      }
    return true;
    }
  
  /**
   * Clicks the inherited cancel button, so the editor's normal cancel path runs.
   */
  public void cancelEdit()
    {
    cancelButton.doClick();  
    }
  
  /**
   * Opens a translation page for the target field's text when the text is non-empty, then cancels
   * the parent editor if one was given.
   */
  private static class TranslateButton extends JButton implements ActionListener
    {
    JTextComponent target;
    RouteEdit parent;
    
    public TranslateButton(String text, JTextComponent target, RouteEdit parent)
      { 
      super(text);
      this.target = target;
      this.parent = parent;
      addActionListener(this);
      }
    
    public void actionPerformed(ActionEvent e)
      {
      String text = target.getText();
      if( text.length()>0 )
        {
        String url = "http://translate.google.com/#auto/de/"+text;
        Exec.openURL(url);
        if( parent != null )
          parent.cancelEdit();
        }
      } 
    }

  /**
   * Arrow button that opens a popup of the target combo's items grouped by colour prefix.
   */
  private class GroupSelectButton extends BasicArrowButton implements ActionListener
    {
    private JComboBox target;
    private Set<String> groups;
    
    private GroupSelectButton(JComboBox target, Set<String> groups)
      {
      super(BasicArrowButton.WEST,target.getBackground(),Color.BLACK,Color.BLACK,Color.WHITE);
      this.target = target;
      this.groups = groups;
      addActionListener(this);
      setToolTipText("Icon nach Farbgruppe auswählen");
      }

    /**
     * Item "red_bar" goes to group red as "bar". Item "red" goes to group red unchanged. An item
     * whose prefix is not a colour, or which has no underscore after its first character, goes to
     * "other". Each entry keeps its combo index, and a later duplicate short name in a group
     * replaces the earlier one. The colour groups come first in sorted order, then a separator,
     * then "other".
     */
    public void actionPerformed(ActionEvent e)
      {
      TreeMap<String,TreeMap<String,Integer>> tree = new TreeMap<String,TreeMap<String,Integer>>();
      ComboBoxModel model = target.getModel();
      int count = model.getSize();
      for( int i=0; i<count; i++ )
        {
        String group = "other";
        String name = model.getElementAt(i).toString();
        int pos = name.indexOf("_");
        if( pos>0 )
          {
          String prefix = name.substring(0,pos);
          if( groups.contains(prefix) )
            {
            group = prefix;
            name = name.substring(pos+1);
            }
          }
        else if( groups.contains(name) )
          group = name;
        TreeMap<String,Integer> groupMap = tree.get(group);
        if( groupMap == null )
          {
          groupMap = new TreeMap<String,Integer>();
          tree.put(group,groupMap);
          }
        groupMap.put(name,i);
        }
      JPopupMenu popup = new JPopupMenu();
      for( Map.Entry<String,TreeMap<String,Integer>> groupEntry:tree.entrySet() ) 
        {
        if( !groupEntry.getKey().equals("other") )
          addGroup(popup,groupEntry.getKey(),groupEntry.getValue());
        }
      popup.addSeparator();
      addGroup(popup,"other",tree.get("other"));
      NopUtil.showPopup(popup,this,0,0);
      }
    
    private void addGroup(JPopupMenu popup, String group, TreeMap<String,Integer> entries)
      {
      JMenu groupMenu = new JMenu(group);
      popup.add(groupMenu);
      for( Map.Entry<String,Integer> entry:entries.entrySet() )
        groupMenu.add(new GroupSelectAction(entry.getKey(),target,entry.getValue()));
      }
    }

  /**
   * Menu item that selects the stored index in its combo when chosen.
   */
  static class GroupSelectAction extends JMenuItem implements ActionListener
    {
    JComboBox target;
    int index;
    
    GroupSelectAction( String text, JComboBox target, int index )
      {
      super(text);
      this.target = target;
      this.index = index;
      addActionListener(this);
      }
    
    public void actionPerformed(ActionEvent e)
      {
      target.setSelectedIndex(index);  
      }
    } 
  }
