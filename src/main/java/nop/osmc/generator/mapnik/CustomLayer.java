/*
 * Builds a Mapnik XML Layer element fed by a PostGIS subquery, plus SQL that creates or renames a
 * partial spatial index for it. The constructor writes the opening Layer tag, addStyle appends
 * StyleName entries and tag=value filters, and print closes the element with a Datasource whose
 * select list and where clause come from those filters. setDatabase must be called before print.
 */
package nop.osmc.generator.mapnik;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;

public class CustomLayer implements MapnikLayer{
	/**
	 * Level values pick the bridge/tunnel clause added in print and printIndex; NEUTRAL adds none.
	 */
	public static final int NEUTRAL=0;
	public static final int LEVEL=1;
	public static final int TUNNEL=2;
	public static final int BRIDGE=3;

	/**
	 * Indexed by the constructor's type argument, so type must be 0, 1 or 2.
	 */
	private static String[] SQL_TABLES={"planet_osm_point", "planet_osm_polygon", "planet_osm_line"};

	private ArrayList<TagFilter> tags;
	private StringBuilder lines;
	private String layerName, table;
	private long id;
	private int styleCount, level;
	private String database;

	public CustomLayer(String name, int type, long id, boolean canOverlap){
		this(name, type, id, NEUTRAL, canOverlap);
	}

	public CustomLayer(String name, int type, long id, int level, boolean canOverlap){
		layerName=name;
		table=SQL_TABLES[type];
		this.level=level;

		this.id=id;
		tags=new ArrayList<TagFilter>();
		// "way" is always the first filter, so the select list starts with the geometry column.
		tags.add(new TagFilter("way"));

		lines=new StringBuilder();
		lines.append("<Layer name=\"");
		lines.append(name);
		lines.append("\" ");
		if (canOverlap)
			lines.append(" clear-label-cache=\"yes\" ");
		lines.append(" srs=");
		lines.append("\"+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +no_defs +over\"");
		lines.append(">\n");
	}

	/**
	 * Copies the filter list and the Layer text, then replaces the first occurrence of the old
	 * name in that text with the new one.
	 */
	public CustomLayer(CustomLayer org, String name, long id){
		tags=new ArrayList<TagFilter>(org.tags);
		lines=new StringBuilder(org.lines);
		styleCount=org.styleCount;
		table=org.table;
		database=org.database;
		level=org.level;

		layerName=name;
		this.id=id;
		int pos=lines.indexOf(org.layerName);
		lines.replace(pos, pos+org.layerName.length(), name);
	}

	public void setDatabase(String database){
		this.database=database;
	}

	/**
	 * The filter added here only affects the where clause when id is not positive.
	 */
	public void addStyle(String name, String tag, String value) {
		tags.add(new TagFilter(tag, value));
		lines.append("<StyleName>");
		lines.append(name);
		lines.append("</StyleName>\n");
		styleCount++;
	}

	@Override
	public void print(PrintWriter out){
		// A layer with no styles writes nothing at all.
		if (styleCount==0)
			return;

		StringBuilder fields=new StringBuilder();
		HashSet<String> usedTags=new HashSet<String>();
		// Duplicate tags are printed once, e.g. way, highway, highway gives "way, highway".
		for (TagFilter filter:tags){
			if (usedTags.contains(filter.getTag()))
				continue;

			usedTags.add(filter.getTag());
			if (fields.length()!=0)
				fields.append(", ");
			fields.append(filter.getTag());
		}

		StringBuilder where=new StringBuilder();
		// A positive id selects rows by render_layer alone; otherwise the tag=value conditions are
		// ORed inside parentheses, e.g. "(highway='primary' or highway='secondary' ) ".
		if (id>0){
			where.append("render_layer = '");
			where.append(id);
			where.append("' ");
		} else {
			where.append("(");
			for (TagFilter filter:tags)
				filter.appendCondition(where);
			where.append(") ");
		}

		switch (level){
		case LEVEL:
			where.append(" and bridge IS NULL and tunnel IS NULL ");
			break;
		case TUNNEL:
			where.append(" and tunnel IS NOT NULL ");
			break;
		case BRIDGE:
			where.append(" and bridge IS NOT NULL ");
			break;
		}

		out.print(lines);
		// <Datasource>
		out.println("<Datasource>");
		out.println("<Parameter name=\"type\">postgis</Parameter>");
		out.print("<Parameter name=\"user\">");
		// A null database throws NullPointerException here; for any database other than "topo", a
		// password parameter is written as well.
		if (!database.equals("topo")) {
			out.print("mapuser");
			out.println("</Parameter>");
			out.print("<Parameter name=\"password\">");
			out.print("PASSWORD_PLACEHOLDER");
		} else
  			out.print("www-data");
		out.println("</Parameter>");
		out.print("<Parameter name=\"dbname\">");
		out.print(database);
		out.println("</Parameter>");
		out.println("<Parameter name=\"table\">");
		out.print("  (select ");
		out.print(fields);
		out.print(" from ");
		out.print(table);
		out.print(" where ");
		out.print(where);
		// The where text always ends in a space, so "order by" follows cleanly.
		out.print("order by z_order ) as ");
		out.println(layerName);
		out.println("</Parameter>");
		out.println("<Parameter name=\"estimate_extent\">false</Parameter>");
	    out.println("<Parameter name=\"extent\">-20037508,-19929239,20037508,19929239</Parameter>");
		out.print("</Datasource>");
		//</Datasource>
		out.println("</Layer>");
		out.println();
	}
	
	public void addTag(String tag) {
		tags.add(new TagFilter(tag));
	}

	public static class TagFilter{
		private String tag, value;

		public TagFilter(String tag){
			this(tag, null);
		}

		public TagFilter(String tag, String value){
			// natural is double-quoted because NATURAL is an SQL keyword.
			if (tag.equals("natural"))
				tag="\"natural\"";
			this.tag=tag;
			this.value=value;
		}

		public String getTag() {
			return tag;
		}

		public void appendCondition(StringBuilder where){
			if (value==null)
				return;
			// The buffer holds only "(" before the first condition, so "or " is added from the
			// second condition on.
			if (where.length()>2)
				where.append("or ");
			where.append(tag);
			where.append("='");
			where.append(value);
			where.append("' ");
		}
	}

	public static String getTable(int topo) {
		return SQL_TABLES[topo];
	}

	@Override
	public void printIndex(PrintWriter out, boolean create) {
		// Only positive ids at NEUTRAL or LEVEL, on layers whose name does not end in "orders",
		// get an index. With create, an index such as data_line_layer5_index is built on the table
		// named with "data" in place of "planet_osm"; otherwise that index is renamed to
		// planet_osm_line_layer5_index.
		if (id>0 && level<=LEVEL
				&& !layerName.endsWith("orders")){
			String tmpTable=table.replace("planet_osm", "data");
			if (create) {
				out.print("CREATE INDEX ");
				printIndexName(out, tmpTable, id);
				out.print(" ON ");
				out.print(tmpTable);
				out.print(" USING gist ( way ) WHERE render_layer = '");
				out.print(id);
				out.print("'");
				if(level==LEVEL)
					out.print(" and bridge IS NULL and tunnel IS NULL");

				out.println(";");
			} else {
				out.print("ALTER INDEX ");
				printIndexName(out, tmpTable, id);
				out.print(" RENAME TO ");
				printIndexName(out, table, id);
				out.println(";");
			}
		}
	}

	private void printIndexName(PrintWriter out, String tbl, long id) {
		out.print(tbl);
		out.print("_layer");
		out.print(id);
		out.print("_index");
	}


}
