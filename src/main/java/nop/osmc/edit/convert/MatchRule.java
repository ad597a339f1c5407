/*
 * Tests OSM elements against one condition read from a MatchRecord. A rule is built once,
 * compiling its pattern when the condition needs one. matches fetches the tag value, or the value
 * found by tag prefix, and passes it to evaluate. evaluate keeps the regex matcher and a lazily
 * fetched cluster condition in fields, so getMatch reports the text found by the most recent
 * evaluate call.
 */
package nop.osmc.edit.convert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nop.ndsc.data.ChoiceDef;
import nop.osm.OSMElement;
import nop.osm.OSMNode;
import nop.osmc.generator.ClusterIndex;
import nop.osmc.generator.ClusteredTagIndex;

public class MatchRule
{
	private MatchRecord rule;
    private Pattern pattern;
    private Matcher matcher;
    private ClusteredTagIndex cluster;
    
	public MatchRule(MatchRecord rule)
	{ 
		this.rule=rule;
		int condition=rule.getCondition();
		// The pattern is compiled once here, case-insensitive, so evaluate reuses it for every
		// element.
		if(condition==Type.REGEX || condition==Type.NOT_REGEX)
			pattern=Pattern.compile(rule.getValue(), Pattern.CASE_INSENSITIVE);
	}

	
	public boolean matches(OSMElement item, ClusterIndex clusters)
	{
		String tagValue;
		// PREFIX and NO_PREFIX look the tag up by prefix; every other condition uses the exact tag
		// name.
		if(rule.getCondition()!=Type.PREFIX && rule.getCondition()!=Type.NO_PREFIX)
			tagValue=item.getTag(rule.getTag());
		else
			tagValue=item.getTagPrefix(rule.getTag());
		return evaluate(item, tagValue, clusters);
	}

	
	/** Evaluiere Regel mit vorgegebenem Tag-Wert (evt. einzelner Subtag). */
	public boolean evaluate(OSMElement item, String tagValue, ClusterIndex clusters)
	{
		boolean match=false;
		int condition=rule.getCondition();
		// A null tagValue means the tag is absent, and then only NOT_PRESENT, NOT_EQUAL, NOT_REGEX
		// and NO_PREFIX match; with a value present, NOT_PRESENT and NO_PREFIX hit no case and
		// stay false.
		if(tagValue!=null) switch(condition)
		{
			case Type.EQUAL     : match=tagValue.equals(rule.getValue()); break;
			case Type.NOT_EQUAL : match=!tagValue.equals(rule.getValue()); break;
			// The matcher is kept in a field so getMatch can return the matched text afterwards;
			// find accepts a match anywhere, e.g. pattern "bahn" matches "Autobahn".
			case Type.REGEX     : matcher=pattern.matcher(tagValue);
						          match=matcher.find();
						          break;
			case Type.NOT_REGEX : 
								  Matcher matcher=pattern.matcher(tagValue); 
						          match=!matcher.find();
						          break;
			case Type.PRESENT:
			case Type.PREFIX:   match=true; break;
			case Type.CLUSTERED:
				// Only elements whose tag equals the rule value are tested, and only when a
				// ClusterIndex is given, otherwise the result stays false; the item must be an
				// OSMNode, and the cluster condition is fetched on first use and then reused.
				if(tagValue.equals(rule.getValue()))
					if(clusters!=null)
					{
						if(cluster==null)
							cluster=clusters.getClusterCondition(rule.getTag(), rule.getValue());
						match=clusters.isClustered(cluster, (OSMNode)item);
					}
				break;
			case Type.NOT_CLUSTERED:
				// This has the same gate as CLUSTERED, so a different value or a missing
				// ClusterIndex gives false, not true.
				if(tagValue.equals(rule.getValue()))
					if(clusters!=null)
					{
						if(cluster==null)
							cluster=clusters.getClusterCondition(rule.getTag(), rule.getValue());
						match=!clusters.isClustered(cluster, (OSMNode)item);
					}
		}
		else
			if(condition==Type.NOT_PRESENT || condition==Type.NOT_EQUAL || condition==Type.NOT_REGEX || condition==Type.NO_PREFIX)
				match=true;
		
		return match;
	}
	

	public String getMatch(String searchTag)
	{
		// Answers only for the rule's own tag: EQUAL and NOT_EQUAL return the configured value,
		// and REGEX returns the text found by the last evaluate, so it must follow an evaluate
		// that matched with this rule.
		if(!rule.getTag().equals(searchTag))
			return null;
		switch(rule.getCondition())
		{
			case Type.EQUAL :
			case Type.NOT_EQUAL : return rule.getValue(); 
			case Type.REGEX : return matcher.group();
			case Type.NOT_REGEX : // passt nicht, also kein Treffer
			default: return null;
		}
	}


	/**
	 * Condition codes for MatchRule, in pairs of opposites; each code equals the position of its
	 * label in the array passed to ChoiceDef, so editors can compare combo indices with them.
	 */
	public static class Type extends ChoiceDef
	{
		//Konvention: je zwei gegensätzliche Bedeutungen
		public static final int EQUAL=0;
		public static final int NOT_EQUAL=1;
		public static final int REGEX=2;
		public static final int NOT_REGEX=3;
		public static final int PRESENT=4;
		public static final int NOT_PRESENT=5;
		public static final int PREFIX=6;
		public static final int NO_PREFIX=7;
		public static final int CLUSTERED=8;
		public static final int NOT_CLUSTERED=9;
		
		public Type()
		{
			super(new String[] { "gleich", "ungleich", "entspricht", "entspricht nicht", "vorhanden", "fehlt", "als Anfang", "als Anfang fehlt", "in Gruppe", "einzeln stehend" });
		}
	}

}
