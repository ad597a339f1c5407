/*
 * Holds one hiking-route record: its persisted fields and indexes, and the logic that derives
 * name, length and network class from OSM tag text, grades the route with a Note code and a
 * colorIndex, and draws a small marker image. evaluateRoutes drives the checks: it calls
 * readParameters, then for each route constructName, analyzeRoute and update. The static flags
 * autoActivate and autoUpdate are shared by all routes and only reflect the configuration after
 * readParameters has run. Symbol parsing can copy IDs from renderHint into the Link fields, and
 * getHikingMark and renderIcon later read those Links back to draw the marker.
 */
package nop.osmc.edit;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;

import nop.gui.ProgressDialog;
import nop.ndsc.Index;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.View;
import nop.ndsc.data.Choice;
import nop.ndsc.data.ChoiceDef;
import nop.ndsc.data.Link;
import nop.ndsc.table.FieldBase;
import nop.ndsc.table.FieldChoice;
import nop.ndsc.table.FieldDouble;
import nop.ndsc.table.FieldFlags;
import nop.ndsc.table.FieldIcon;
import nop.ndsc.table.FieldLink;
import nop.ndsc.table.FieldLong;
import nop.ndsc.table.FieldString;
import nop.ndsc.table.FieldSwitch;
import nop.osmc.Dir;
import nop.osmc.MapComposer;
import nop.osmc.generator.mapnik.Proj;

public class Route extends Record
{
  /**
   * analyzeRoute compares this with distance. A route that is not new and has a non-empty area
   * gets Note.LENGTH unless distance is above 100.
   */
  public static final long MIN_LENGTH=100;

  public String      name;
  /**Name der Route aus OSM.*/
  public String      baseName;
  /**Der tatsächliche Zusammengesetzte Name wird mit den Einträgen operator:ref generiert.*/
  public boolean     constructed;
  public String      type;
  public long        osmId;
  public String      network;
  public String      operator;
  public String      description;
  public String      symbol;
  public String      user;
  public String      category;
  public String      renderHint;
  /**Länge der Route in Metern.*/
  public long        total;
  public Choice      note;
  public String      ref;
  public String      wiki;
  public boolean     show;
  public boolean     change;

  /**
   * analyzeSymbol sets textRule and mark together; getHikingMark draws mark only when textRule is
   * not empty.
   */
  public Link        textRule;
  public String      mark;   // immer im Zusammenhang mit textRule
  public Link        backRule;
  public Link        iconRule;
  public Link        icon2Rule;
  public Link        lineRule=new Link();

  public long        distance;
  public String      dummy;
  //Berechnete Geometriedaten
  public double      lonMin;
  public double      lonMax;
  public double      latMin;
  public double      latMax;
  public Choice      scope;
  public String      lastUpdate;
  public long        lastHash;

  public static final int INDEX_ID=2;


  /**
   * Links and Choices are created here, apart from lineRule which is set at its declaration, so
   * later code can call set, isEmpty or getID on them without null checks. The String fields are
   * not initialised here.
   */
  public Route()
  {
    backRule=new Link();
    iconRule=new Link();
    icon2Rule=new Link();
    textRule=new Link();
    scope=new Choice(new Scope());
    note=new Choice(new Note());
  }

  /**
   * Binds each member by name to a label and display flags, then declares the sort indexes. The
   * priority index sorts first on colorIndex, the value analyzeRoute assigns, and the hierarchical
   * index uses the category string set by setNetwork.
   */
  public void define() throws NoSuchFieldException, IllegalAccessException
  {
    addFieldList(new FieldBase[] {
      new FieldString  ("name"       ,"Name",FieldFlags.NO_EDIT),
      new FieldLong    ("osmId"      ,"ID",FieldFlags.NO_EDIT),
      new FieldString  ("network"    ,"Netz",FieldFlags.NO_EDIT),
      new FieldString  ("operator"   ,"Betreiber"),
      new FieldString  ("description","Beschreibung",FieldFlags.NO_EDIT),
      new FieldSwitch  ("show"       ,"Markieren"),
      new FieldString  ("mark"       ,"Markierung"),
      new FieldString  ("symbol"     ,"Darstellung",FieldFlags.NO_EDIT),
      new FieldLink    ("iconRule"   ,"Symbol","MapItem","value"),
      new FieldLink    ("lineRule"   ,"Hinterlegt","MapItem","value"),
      new FieldLong    ("distance"   ,"Distanz",FieldFlags.HIDE_ZERO | FieldFlags.NO_EDIT),
      new FieldLink    ("backRule"   ,"Schild","MapItem","value"),
      new FieldLink    ("textRule"   ,"Textfarbe","MapItem","value"),
      new FieldLong    ("lastHash"   ,"--",FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
      new FieldString  ("type"       ,"Typ",FieldFlags.NO_EDIT),
      new FieldChoice  ("scope"      ,"Klassifizierung",FieldFlags.NO_EDIT),
      new FieldString  ("user"       ,"Benutzer",FieldFlags.NO_EDIT),
      new FieldString  ("category"   ,"--",FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
      new FieldString  ("renderHint" ,"Rendern"),
      new FieldLong    ("total"      ,"Strecke",FieldFlags.HIDE_ZERO | FieldFlags.NO_EDIT),
      new FieldString  ("lastUpdate" ,"Stand",FieldFlags.NO_EDIT),
      new FieldChoice  ("note"       ,"Bemerkung"),
      new FieldString  ("ref"        ,"Ref",FieldFlags.NO_EDIT),
      new FieldString  ("wiki"       ,"Wiki",FieldFlags.NO_EDIT),
      new FieldLink    ("icon2Rule"  ,"Symbol2","MapItem","value"),
      new FieldSwitch  ("change"     ,"Verändert"),
      new FieldDouble  ("lonMin"     ,"x0",FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
      new FieldDouble  ("lonMax"     ,"x1",FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
      new FieldDouble  ("latMin"     ,"y0",FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
      new FieldDouble  ("latMax"     ,"y1",FieldFlags.NO_LIST | FieldFlags.NO_SHOW),
      new FieldSwitch  ("constructed","Ergänzt"),
      new FieldString  ("baseName"   ,"OSM Name",FieldFlags.NO_SHOW)
    });

    addIndexList(new Index[] {
      new Index("nach name","name"),
      new Index("nach ID","osmId"),
      new Index("hierarchisch",new String[] {"category","operator","name"}),
      new Index("nach Priorität",new String[] {"colorIndex","note","renderHint","lastUpdate","distance"}),
      new Index("nach User",new String[] {"user","name"}),
      new Index("nach Zeit",new String[] {"lastUpdate","name"}),
      new Index("nach Organisation",new String[] {"operator","name"}),
      new Index("nach Länge","distance")
    });
  }


  public String toString()
  {
    return "Route "+name+" ("+osmId+")";
  }


  /**
   * Finds the last "km" and walks left past whitespace, then past digits, dots and commas. For
   * "ca. 12,5 km" the slice is "12,5", which becomes 12.5 and so total=12500 metres. If no number
   * precedes "km", the empty slice fails to parse and total falls to 0, as it does when "km" is
   * absent or at position 0.
   */
  public void setTotalDistance(String distance)
  {
    int pos=distance.lastIndexOf("km");
    if (pos>0)
    {
      int start=pos-1;

      while (start>=0 && Character.isWhitespace(distance.charAt(start))) start--;
      while (start>=0 && (Character.isDigit(distance.charAt(start)) || distance.charAt(start)=='.' || distance.charAt(start)==','))
      {
        start--;
      }
      try
      {
        total=(long)(Float.parseFloat(distance.substring(start+1,pos).replace(',','.'))*1000);
        return;
      }
      catch (Exception ex) {} //keine gültige Zahl
    }
    total=0;
  }


  /**
   * The index of each entry is the Scope value; setNetwork matches its input as a substring of
   * these pairs.
   */
  private final static String[] networks={"iwn_fww","nwn_www","rwn_rww","lwn_lww"};

  /**
   * Lowercases net and takes the first entry that contains it. For "RWN" this is "rwn_rww" at
   * index 2, giving REGIONAL and category "2". Inputs of two or fewer characters, or inputs with
   * no match, give UNKNOWN and category "4".
   */
  public void setNetwork(String net)
  {
    if (net.length()>2)
    {
      network=net.toLowerCase();
      for (int i=0;i<networks.length;i++)
      {
        if (networks[i].indexOf(network)>=0)
        {
          scope.set(i);
          category=Long.toString(i);
          return;
        }
      }
    }
    scope.set(Scope.UNKNOWN);//unbekannt
    category="4";
  }


  private static boolean autoActivate=false,autoUpdate=false;

  /**
   * Both flags default to false when missing from the configuration.
   */
  public static void readParameters()
  {
    autoActivate=NDSC.config.isTrue("autoActivate",false);
    autoUpdate=NDSC.config.isTrue("autoUpdate",false);
  }


  /**
   * Editing is blocked and the Symbol rules are reset before the loop, and editing is re-enabled
   * afterwards. Routes are walked with goTop/skip until eof. Only shown routes count toward the
   * summary, whose km figure uses integer division: 12500+800 gives 13.
   */
  public static void evaluateRoutes(View<Route> routes)
  {
    MapComposer.getInstance().setText("Routen werden geprüft...");
    ProgressDialog progress=ProgressDialog.get();
    progress.start("Routen bewerten",routes.size());
    Route.readParameters();
    int count=0;
    long dist=0;
    MapComposer.mr.setEditable(false);
    Symbol.resetRules();
    Route route=routes.goTop();
    while (!routes.eof())
    {
      progress.increment();
      if (route.show)
      {
        count++;
        dist+=route.distance;
      }
      route.constructName();
      // analyzeRoute returns true on every path, so every route is written back with update.
      if (route.analyzeRoute(false))
      {
        route.update();
      }
      route=routes.skip();
    }
    MapComposer.mr.setEditable(true);
    MapComposer.getInstance().setText(count+" Routen mit "+dist/1000+" km");
    progress.end();
  }


  /**Als Ergebnis wird true geliefert, wenn renderHint leer ist oder ein gültiges Symbol ergibt.
   * */
  private boolean analyzeSymbol(boolean modify)
  {
    if (renderHint.length()==0) return true;

    // The second argument is the inverse of show, the same value analyzeRoute passes as modify.
    Symbol symbol=new Symbol(renderHint,!this.show);
    if (symbol.isValid())
    {
      // When modify is set, the parsed IDs overwrite the four Link fields. Without text, mark is
      // emptied and textRule set to 0, so getHikingMark then draws no text.
      if (modify)
      {
        lineRule.set(symbol.getLineID());
        backRule.set(symbol.getBackID());
        iconRule.set(symbol.getIconID(0));
        icon2Rule.set(symbol.getIconID(1));
        if (symbol.hasText)
        {
          mark=symbol.getText();
          textRule.set(symbol.getTextColor());
        }
        else
        {
          mark="";
          textRule.set(0);
        }
      }
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * Checks run in order: a short or placeholder name gives NAME. Missing symbol data, unless the
   * symbol is active, gives SYMBOL. A small non-new route gives LENGTH. A failing renderHint on an
   * inactive symbol gives SYNTAX. The success path returns early and leaves note unchanged,
   * setting colorIndex to 2 for hidden routes that still carry a note, 4 for new routes, and 0
   * otherwise. Example: a hidden route named "Rundweg Nord" with empty symbol and renderHint gets
   * SYMBOL and colorIndex 3.
   */
  public boolean analyzeRoute(boolean newRoute)
  {
    long result=0;
    // A shown route counts as active when it has no note or only a NAME note.
    boolean activeSymbol=show && (note.isEmpty() || note.getID()==Note.NAME);

    change=true;
    String lowerName=name.toLowerCase();
    if (name.length()<=5 || lowerName.contains("fixme") || lowerName.contains("unknown"))  result=Note.NAME;
    else
    {
      if (symbol.length()>10 || renderHint.length()>5 || activeSymbol)
      {
        if (newRoute || areaIsEmpty() || distance>MIN_LENGTH)
        {
          //Symbol überprüfen
          boolean symbolOk=analyzeSymbol(!this.show);
          if (symbolOk || activeSymbol)  //ein momentan (halb-)aktives Symbol wird nicht mehr kritisiert, wenn es nicht funktioniert...
          {
            //kein Fehler mehr...
            if (!this.note.isEmpty() && !this.show) colorIndex=2;
            else
              colorIndex=newRoute?4:0;
            if (autoUpdate)
            {
              autoUpdate(symbolOk);
            }
            else if (!show)
            {
            }
            return true;
          }
          else result=Note.SYNTAX;
        }
        else result=Note.LENGTH;
      }
      else result=Note.SYMBOL;
    }

    note.set(result);
    // Failed routes are marked 1 when shown and 3 when hidden.
    if (result>0)
    {
      if (show) colorIndex=1;
      else      colorIndex=3;
    }
    return true;
  }


  /**Korrigiert aktive Symbole oder aktiviert die Route, wenn autoActivate gesetzt ist.
   * */
  private void autoUpdate(boolean symbolOk)
  {
    if (show)  //aktive Symbole korrigieren
    {
      if (renderHint.length()>5 && symbolOk)
      {
        // The hint is reparsed and compared with a Symbol built from this route's current links.
        // The links are rewritten only when the hint has a line and the two differ.
        Symbol tagged=new Symbol(renderHint,false);
        if (tagged.lineID>0)
        {
          Symbol shown=new Symbol(this);
          if (!tagged.equals(shown) && autoUpdate) analyzeSymbol(true);
        }
      }
    }
    else if (autoActivate)  //anzeigen
    {
      show=true;
    }
  }


  /**
   * With constructed set and an operator longer than two characters, the text up to the first
   * colon is dropped: operator "de:SAV" with ref "12" gives "SAV 12", and baseName is used when
   * ref is empty. This returns true even if name stays unchanged. Otherwise a non-empty baseName
   * is copied into name and false is returned.
   */
  public boolean constructName()
  {
    if (constructed)
    {
      if (operator.length()>2)
      {
        String op=operator;
        int pos=op.indexOf(":");
        if (pos>0) op=op.substring(pos+1);
        if (ref.length()>0) name=op+' '+ref;
        else if (baseName.length()>0) name=op+' '+baseName;
        return true;
      }
    }
    else if (baseName.length()>0) name=baseName;
    return false;
  }


  /**Geprüft wird nur die Ausdehnung in der Länge, die Breiten bleiben unberücksichtigt.
   * */
  public boolean areaIsEmpty()
  {
    // The threshold is in degrees of longitude.
    return lonMax-lonMin<1e-7;
  }


  /**
   * Creates the markers directory if needed; the file is named by osmId, for example 4711.png.
   */
  public File getMarkFile()
  {
    File iconDir=Dir.getWebFile("markers");
    iconDir.mkdirs();
    return new File(iconDir,osmId+".png");
  }


  /**
   * Layers are drawn on a 20x16 transparent image, each centred on (8,8): background, first icon,
   * second icon, then the text. The text is drawn only when the text rule's item has customize
   * equal to 1. With bounds of 10x11 it lands at x=(int)(8-5)+1=4 and y=(int)(8+5.5)-1=12.
   */
  public BufferedImage getHikingMark()
  {
    Font font=new Font("DejaVu Sans Book",Font.PLAIN,9);
    Color clearColor=new Color(100,100,100,0);
    BufferedImage img=new BufferedImage(20,16,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g=(Graphics2D)img.getGraphics();
    g.setColor(clearColor);
    g.drawRect(0,0,19,15);
    g.setFont(font);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    renderIcon(backRule,g);
    renderIcon(iconRule,g);
    renderIcon(icon2Rule,g);
    if (mark.length()>0 && !textRule.isEmpty())
    {
      MapRule rule=(MapRule)textRule.getRecord();
      if (rule!=null && !rule.garmin.isEmpty())
      {
        MapItem item=(MapItem)rule.garmin.getRecord();
        if (item!=null && item.customize.equals(1))
        {
          g.setColor(item.frontColor);
          FontMetrics metrics=g.getFontMetrics();
          Rectangle2D bounds=metrics.getStringBounds(mark,g);
          g.drawString(mark,(int)(8-bounds.getWidth()/2)+1,(int)(8+bounds.getHeight()/2)-1);
        }
      }
    }
    g.dispose();
    return img;
  }


  /**
   * Follows the Link to a MapRule and then its garmin Link to a MapItem, and stops silently if
   * either is missing. Only items customised as ICON are drawn, so a 16x16 icon is placed at
   * (0,0).
   */
  private void renderIcon(Link link,Graphics g)
  {
    if (!link.isEmpty())
    {
      MapRule rule=(MapRule)link.getRecord();
      if (rule!=null && !rule.garmin.isEmpty())
      {
        MapItem item=(MapItem)rule.garmin.getRecord();
        if (item!=null && item.customize.equals(Customization.ICON))
        {
          ImageIcon icon=FieldIcon.getIcon(item.icon);
          g.drawImage(icon.getImage(),8-icon.getIconWidth()/2,8-icon.getIconHeight()/2,null);
        }
      }
    }
  }


  /**
   * The larger of the two spans picks the zoom, and the centre is the midpoint of the bounds. The
   * result is a bare query fragment with no leading separator.
   */
  public String getAreaUrl()
  {
    double size=Math.max(Math.abs(latMax-latMin),Math.abs(lonMax-lonMin));
    int zoom=Proj.getZoomForAreaSizeLL(size);
    return "zoom="+zoom+"&lat="+(latMax+latMin)/2+"&lon="+(lonMax+lonMin)/2;
  }


  /**
   * These values match the indexes of the networks array and the category strings "0" to "4".
   */
  public static class Scope extends ChoiceDef
  {
    public final static int INTERNATIONAL=0,NATIONAL=1,REGIONAL=2,LOCAL=3,UNKNOWN=4;

    public Scope()
    {
      super(new String[] {"Internationale Wege","Fernwege","Regionalwege","Lokale Wege","Unklassifiziert"});
    }
  }


  /**
   * Each code is the index of its label; OK has an empty label, so a clean route shows a blank
   * note. analyzeRoute itself only assigns SYNTAX, NAME, SYMBOL and LENGTH.
   */
  public static class Note extends ChoiceDef
  {
    public final static int
      OK=0,
      SYNTAX=1,
      NAME=2,
      SYMBOL=3,
      LENGTH=4,
      FRAGMENT=5,
      META=6,
      LANGUAGE=7,
      CONTRADICTION=8;

    public Note()
    {
      super(new String[] {"","Fehler im Tag","Fehlender Name/Ortsbezug","Symbol fehlt","Länge zu gering","Routenfragment","Metarelation","Sprache nicht DE/EN",
        "Widersprüchliches Symbol"});
    }
  }
}
