package nop.osmc.generator;

import java.util.Arrays;
import java.util.regex.Pattern;

public class InfoTag {

	public final static int UNKNOWN = 0;
	public final static int PHONE = 1;
	public final static int WEB = 2;
	public final static int HOURS = 3;
	public final static int TEXT = 4;
		
	/**
	 * Equals the highest type (TEXT), which is the number of patterns.
	 */
	public final static int MAX_TYPES = 4;
	/**
	 * info tag key patterns, type is index + 1
	 */
	private static Pattern[] infoPatterns = {
		Pattern.compile("phone|telephone"),
		Pattern.compile("^url$|website|wikipedia"),
		Pattern.compile("opening_hours"),
		Pattern.compile("description")
	};

	//column names, sequence must match the above patterns
	private static String infoColumns[] = {
		"phone",
		"web",
		"hours",
		"description"
	};


	/**
	 * The first matching pattern wins. find() also matches substrings, so "contact:phone" is
	 * PHONE, while "url" matches only as the whole key. The result is 1-based.
	 */
	public static int getInfoType(String key) {
		for (int i=0; i<infoPatterns.length; i++) 
			if (infoPatterns[i].matcher(key).find()) return i+1;
		return UNKNOWN;		
	}
	
	private String[] data = new String[infoPatterns.length];
	private boolean hasData;
	
	public void reset() {
		Arrays.fill(data, null);
		hasData = false;
	}
	
	/**
	 * type is 1-based. UNKNOWN or a type above MAX_TYPES goes out of the array's bounds. A
	 * repeated type appends with ";", e.g. "a" then "b" gives "a;b".
	 */
	public void addInfo(int type, String value) {
		type--;
		hasData = true; 
		if (data[type] == null) {
			data[type] = value;
		} else { //concatenate values with same type, e.g. wiki links
			data[type] = new StringBuilder().append(data[type]).append(";").append(value).toString();
		}
	}

	/**
	 * get info text
	 * @param type info type 1-based (PHONE, WEB etc.)
	 * @return info value or empty string ""
	 */
	public String getInfo(int type) {
		if (type>0 && type<=data.length) {
			String value = data[type-1];
			if (value!=null) return value;
		}
		return "";
	}
	
	public boolean isEmpty() {
		return !hasData;
	}
	
}
