/*
 * Parses a colon-separated route symbol string into rule IDs for a line colour, an optional
 * background, up to two icons and an optional short text with its colour, or takes the same IDs
 * from a Route so that two symbols can be compared. The lookup tables are four static maps indexed
 * by WAY, BASE, ICON and TEXT; they are built on first use from the active rules in MapComposer.mr
 * and rebuilt after resetRules. Parsing stops at the first problem and stores its message, so
 * isValid is true only when no message was set. When trackList is set, unknown keys containing "_"
 * are collected and counted there only for errors raised with the flag.
 */
package nop.osmc.edit;

import java.util.ArrayList;
import java.util.HashMap;

import nop.osmc.MapComposer;

/*
 * Helper class to parse symbol strings
 */

public class Symbol {
	
	/**
	 * Way colours that are looked up under another colour's name before the WAY table is searched.
	 */
	private static final HashMap<String,String> WAY_SUBST = new HashMap<String,String>();
	static {
		WAY_SUBST.put("orange", "yellow");
		WAY_SUBST.put("brown", "black");
		WAY_SUBST.put("purple", "red");
	}
	
	/**
	 * Counts of unknown keys across all parsed symbols; tracking is active only while this is
	 * non-null.
	 */
	public static HashMap<String,Integer> trackList = null;
	private static HashMap<String,Long> [] wayMarkers;

	String error;
	boolean  hasText;
	long lineID;

	int lastIcon;
	long backID;
	long [] iconID = new long [2];
	String text;
	long textColor;
	ArrayList<String> errorTrack = new ArrayList<String>();

	public final static int WAY = 0;
	public final static int BASE = 1;
	public final static int ICON = 2;
	public final static int TEXT = 3;
	private static String VALID_CHARS
		= "\200ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ØÙÚÛÜÝÞß"
			+ "àáâãäåæçèéêëìíîïðñòóôõö÷øùúûüýþÿ§";

	private static final String [] SEARCHTYPE = { "way", "base", "symbol", "text" };
		
		
	
	/**
	 * The first part is the way colour; the parts after it are an optional background, icons and
	 * an optional text with its colour. With the error flag set, a failure adds the collected
	 * unknown keys to trackList.
	 */
	public Symbol(String s, boolean error) {
		String [] p = split(s);
		if(p == null) 
			return;  // Error!
		initializeRules();
		for(int i = 0; i < p.length; i++)
			p[i] = p[i].trim();
		// findText may lower this when the trailing parts turn out to be text.
		lastIcon = p.length - 1;
		if(!findText(p))
			return; // Error!
		backID = find(p[1], BASE, true);
		int first = 2;
		// A part that is not a background is read as the first icon instead, and 0 means no
		// background.
		if(backID < 0) { // it is not a background, so start with the symbols
			first = 1;
			backID = 0;
		} else
			grabWayColorFrom(p[1]);
		// Only two icon slots exist: with first = 2 and lastIcon = 4, three icons remain, 4 - 2 =
		// 2 >= 2, and the string is rejected.
		if(lastIcon - first >= iconID.length) { 
			error("Zu viele Symbole");
			return; // Error!
		}
		int icons = 0;
		for(int i = first; i <= lastIcon; i++) {
			iconID[icons] = find(p[i], ICON, true);
			if(iconID[icons] < 0) {
				// A part that is not an icon is allowed only if it repeats the background already
				// found.
				if(backID <= 0 || find(p[i], BASE, false) != backID) {
					error("Ungültiges Symbol: " + p[i], error);
					return; // Error!
				}
			} else {
				grabWayColorFrom(p[i]);
				icons++;
			}
		}
		
		// Ensure that two equal icons are coded as single icon
		if(icons == 2 && iconID[0] == iconID[1])
			iconID[1] = 0;
		
		// Use black line color if white is given:
		if(p[0].equals("white")) {
			// A colour already taken from the background or an icon name is kept; otherwise white
			// falls back to black.
			if(lineID == 0)
				lineID = find("black", WAY, false);
		} else {
			lineID  = find(subst(p[0], WAY_SUBST), WAY, true);
			if(lineID < 0) {
				error("Ungültige Wegfarbe: " + p[0]);
				return; // Error!
			}
		}
		// Because iconID[0] <= 0 here, this reduces to requiring either one icon, or a background
		// together with text.
		if(iconID[0] <= 0 && !((backID > 0 || iconID[0] > 0) && hasText)) {
			error("Zu wenig Angaben", error);
			return; // Error!
		}
		// Tracked unknown keys are dropped on success so they are never counted.
		errorTrack.clear(); // Everything was ok!
	}
	
	/**
	 * Keys are the rule value with a fixed-length prefix removed; point-type markers become icons
	 * (lower-cased), and other markers become way colours unless they end in "outline".
	 */
	private static void initializeRules() {
		if(wayMarkers != null)
			return;
		wayMarkers = new HashMap[4];
		wayMarkers[WAY] = new HashMap<String, Long>(100);
		wayMarkers[BASE] = new HashMap<String, Long>(100);
		wayMarkers[ICON] = new HashMap<String, Long>(10000);
		wayMarkers[TEXT] = new HashMap<String, Long>(100);
		MapComposer.mr.setFilter("active", true);
		MapRule r = MapComposer.mr.goTop();
		while(!MapComposer.mr.eof()) {
			if(r.tag.equals("route_marker")) {
				if(r.topo.getID() == TopoClass.POINT) 
					wayMarkers[ICON].put(r.value.substring(5).toLowerCase(), r.id);
				else {
					if(!r.value.endsWith("outline"))
						wayMarkers[WAY].put(r.value.substring(7), r.id);
				}
			}
			else
			if(r.tag.equals("route_base"))
				wayMarkers[BASE].put(r.value.substring(5), r.id);
			else
			if(r.tag.equals("route_text"))
				wayMarkers[TEXT].put(r.value.substring(5), r.id);
			r = MapComposer.mr.skip();
		}
	}
	
	public static void resetRules() {
		wayMarkers = null;
	}
	
	
	
	/**
	 * Returns the substitute if the table has one, else the input unchanged.
	 */
	private String subst(String p, HashMap<String,String> substTable) {
		String s = substTable.get(p);
		if (s != null) 
			return s;
		return p;
	}

	
	/**
	 * hasText is true only when the route has mark text and a non-zero text colour.
	 */
	public Symbol(Route r) {
		backID = r.backRule.getID();
		lineID = r.lineRule.getID();
		iconID[0] = r.iconRule.getID();
		iconID[1] = r.icon2Rule.getID();
		text = r.mark;
		textColor = r.textRule.getID();
		hasText = text.length() > 0 && textColor != 0;
	}
	
	/**
	 * The text and its colour are compared only when both symbols have text.
	 */
	public boolean equals(Symbol s) {
		return backID == s.backID 
			&& lineID == s.lineID
			&& iconID[0] == s.iconID[0]
			&& iconID[1] == s.iconID[1]
			&& hasText == s.hasText
			&& (!hasText || textColor == s.textColor && text.equals(s.text));
	}

	/**
	 * Only the first usable name sets the line colour: with "blue_bar" the part before "_",
	 * "blue", is looked up; a miss stores 0, not -1, so the colour counts as still unset.
	 */
	private void grabWayColorFrom(String p) {
		if(lineID > 0 || p.length() < 4)
			return;
		int pos = p.indexOf("_");
		if(pos > 0)
			p = p.substring(0, pos);
		if(!p.equals("white")) { // "white" already handled by doing black
			lineID = find(p, WAY, false);
			if(lineID < 0)
				lineID = 0;
		}
	}

	/**
	 * Text is either the part before a known text colour (at least 4 parts, and that part is not
	 * an icon), or a last part of 1 to 3 characters that is neither icon nor base. For
	 * "blue:white:blue_bar:AB", "AB" becomes the text, lastIcon becomes 2, and black text is used
	 * because "white" does not start with "black".
	 */
	private boolean findText(String [] p) {
		if(p.length < 3)
			return true;
		long xTextColor = find(p[p.length - 1], TEXT, false);
		if(xTextColor > 0) {
			if(p.length >= 4 
				&& find(p[p.length - 2], ICON, false) < 0) { 
				text = p[p.length - 2];
				lastIcon = p.length - 3;
			}
		} else	if(p[p.length - 1].length() < 4 && p[p.length - 1].length() > 0) {
			if(find(p[p.length - 1], ICON, false) < 0 
				&& find(p[p.length - 1], BASE, false) < 0) { 
				text = p[p.length - 1];
				lastIcon = p.length - 2;
				if(p[1].startsWith("black") && !p[1].equals("black_circle") && !p[1].equals("black_frame"))
					xTextColor = find("white", TEXT, false);
				else
					xTextColor = find("black", TEXT, false);
			}
		}
		// Having no text is not an error.
		if(xTextColor <= 0 || text == null)
			return true; // No Error
		if(text.length() > 4) {
			error("Text zu lang: " + text.length());
			return false;
		}
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Characters outside printable ASCII, and '?', pass only if listed in VALID_CHARS.
			if((c < 32 || c > 126 || c == '?') && VALID_CHARS.indexOf(c) < 0) {
				error("Ungültiges Zeichen: \"" + c + "\"");
				return false;
			}
		}
		textColor = xTextColor;
		hasText = true;
		return true;
	}

	/**
	 * Returns 0 for an empty key, -1 for keys shorter than 3 characters or not found, otherwise
	 * the rule ID.
	 */
	private long find(String key, int type, boolean track) {
		if(key.length() == 0)
			return 0;
		if(key.length() < 3)
			return -1;
		key = key.toLowerCase();
		Long id = wayMarkers[type].get(key);
		if(id != null)
			return id.longValue();
		if(track && trackList != null && key.contains("_"))
			errorTrack.add(SEARCHTYPE[type] + ": " + key);
		return -1;
	}

	/**
	 * With the flag set, each tracked key adds 1 to its count in trackList.
	 */
	private void error(String s, boolean error) {
		this.error = s;
		if(error)
			for(String key : errorTrack)
				trackList.merge(key, 1, Integer::sum);
	}

	private void error(String s) {
		this.error = s;
	}

	/**
	 * Strings under 5 characters, or with fewer than two colon-separated parts, are rejected.
	 */
	private String[] split(String s) {
		if(s.length() < 5) {
			error("Leer");
			return null;
		}
		String [] p = s.split(":");
		if(p.length < 2) {
			error("Zu wenig Symbole: " + p.length);
			return null;
		}
		return p;
	}

	public boolean isValid() {
		return error == null;
	}
	
	public String getError() {
		return error;
	}
	
	public long getBackID() {
		return backID;
	}

	public long getLineID() {
		return lineID;
	}

	public long getIconID(int i) {
		return iconID[i];
	}

	public String getText() {
		return text;
	}

	public long getTextColor() {
		return textColor;
	}

	/**
	 * Builds the tables first if needed.
	 */
	public static HashMap<String,Long> getWayMarkers(int type) {
		Symbol.initializeRules();
		return wayMarkers[type];
	}

}
