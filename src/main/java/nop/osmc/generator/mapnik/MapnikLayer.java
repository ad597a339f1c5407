/*
 * Layers that write Mapnik XML and SQL index statements.
 */
package nop.osmc.generator.mapnik;

import java.io.PrintWriter;

public interface MapnikLayer{
	void print(PrintWriter out);

	void printIndex(PrintWriter out, boolean create);
}
