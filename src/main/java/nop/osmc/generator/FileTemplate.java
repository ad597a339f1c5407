/*
 * Copies a template text file line by line into a caller-supplied PrintWriter, optionally
 * replacing $DATE$ with the composer's lastDate text and $TEXTn$ with an entry of a caller-given
 * array. getUTF8Writer opens output files as UTF-8. The methods close only their reader, never the
 * writer.
 */
package nop.osmc.generator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import nop.osmc.MapComposer;

public class FileTemplate {

	public static void copyTemplate(String tmp, PrintWriter out) throws IOException {
		File tmpFile = new File(tmp);
		// A missing template is silently skipped, whereas the other overload lets FileReader throw
		// FileNotFoundException.
		if (!tmpFile.exists()) return;
		BufferedReader in = new BufferedReader(new FileReader(tmpFile));
		String line;
		while (null!=(line=in.readLine())) {
			out.println(line);
		}
		in.close();
	}

	public static void copyTemplate(String tmp, PrintWriter out, String[] texts) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(tmp));
		String line;
		while (null!=(line=in.readLine())) {
			int pos = line.indexOf("$DATE$");
			// A line holding $DATE$ gets only that replacement, so any $TEXTn$ on the same line is
			// left as is.
			if(pos>=0) {
				line = line.replace("$DATE$", MapComposer.getInstance().lastDate.getText());
			} else {
				if((pos = line.indexOf("$MDATE$"))>0) {
				}
				if (texts!=null) {
					// check for $TEXTn$ where n = any number [0..9]
					pos = line.indexOf("$TEXT");
					// Only the first $TEXT marker per line is checked, with a single-digit index;
					// e.g. "$TEXT3$" has '$' at pos+6, so "3" selects texts[3] and every $TEXT3$
					// in that line is replaced.
					if(pos>=0 && pos+6<line.length() && line.charAt(pos+6)=='$') {
						String index = line.substring(pos+5, pos+6);
						line = line.replace("$TEXT"+index+"$", texts[Integer.parseInt(index)]);
					}
				}
			}

			out.println(line);
		}
		in.close();
	}
	
	public static PrintWriter getUTF8Writer(File file) throws FileNotFoundException, UnsupportedEncodingException {
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
	}
}
