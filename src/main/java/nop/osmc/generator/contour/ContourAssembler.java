package nop.osmc.generator.contour;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import nop.osm.OSMNode;
import nop.osm.OSMOutputFile;
import nop.osm.OSMWay;

/**
 * Turns the contour lines of a {@link ContourTracer} into OSM ways and writes them, or only counts
 * them when no file is open (contour density). The lines are thinned (Douglas-Peucker), tiny rings
 * are dropped. Each way is tagged contour=elevation, ele, contour_ext (elevation_major,
 * elevation_medium or elevation_minor) and name where the classification asks for it.
 * Node and way ids are taken from an own range (from 30e9 on), as contours are made outside
 * the ranges of the IDGenerator.
 */
public class ContourAssembler {

	/** first id of generated contour nodes and ways */
	public static final long FIRST_ID = 30000000000L;
	/** most nodes of one way; longer lines are split into ways sharing their end nodes */
	static final int MAX_WAY_NODES = 1000;
	/** largest deviation of the thinned line from the traced one, in grid cells */
	static final double TOLERANCE = 0.3;
	/** shortest ring kept, in grid cells */
	static final double MIN_RING_LENGTH = 2;
	// elements written between commits
	private static final int COMMIT_SIZE = 10000;

	private static long nextId = FIRST_ID;

	private final DemArea area;
	private OSMOutputFile out;
	private int uncommitted;

	private int majorStep, mediumStep;
	private boolean nameMedium, nameMinor;

	private long pointCount;
	private double lineLength;

	/** @param area the grid the lines are traced on (for the conversion into degrees) */
	public ContourAssembler(DemArea area) {
		this.area = area;
	}

	/**
	 * Opens the output file; without an open file lines are only counted.
	 * @param fileType mode of {@link OSMOutputFile}
	 */
	public void open(File file, int fileType) throws IOException, XMLStreamException {
		close();
		out = new OSMOutputFile(file, fileType);
		uncommitted = 0;
	}

	/**
	 * Sets which lines are major and medium ones and which are named. Major lines are always named.
	 * @param majorStep elevations divisible by it are major lines (0: none)
	 * @param mediumStep other elevations divisible by it are medium lines (0: none), the rest minor lines
	 * @param nameMedium name medium lines with their elevation
	 * @param nameMinor name minor lines with their elevation
	 */
	public void setClassification(int majorStep, int mediumStep, boolean nameMedium, boolean nameMinor) {
		this.majorStep = majorStep;
		this.mediumStep = mediumStep;
		this.nameMedium = nameMedium;
		this.nameMinor = nameMinor;
	}

	/**
	 * Adds a traced line.
	 * @param level elevation of the line
	 * @param line points in grid coordinates; a closed line ends with its first point
	 * @param closed true for a ring
	 */
	void addLine(int level, PointList line, boolean closed) throws IOException {
		int[] points = simplify(line);
		int n = points.length;
		double length = 0;
		for (int i = 1; i < n; i++)
			length += Math.hypot(line.x[points[i]] - line.x[points[i - 1]], line.y[points[i]] - line.y[points[i - 1]]);
		if (n < 2 || closed && (n < 4 || length < MIN_RING_LENGTH))
			return;

		int nodes = closed ? n - 1 : n;
		pointCount += nodes;
		lineLength += length;
		if (out == null)
			return;

		long[] ids = new long[n];
		for (int i = 0; i < nodes; i++) {
			ids[i] = newId();
			out.write(new OSMNode(ids[i], area.getLat(line.y[points[i]]), area.getLon(line.x[points[i]])));
		}
		if (closed)
			ids[n - 1] = ids[0];

		for (int start = 0; start < n - 1; start += MAX_WAY_NODES - 1) {
			int end = Math.min(n - 1, start + MAX_WAY_NODES - 1);
			OSMWay way = new OSMWay(newId());
			for (int i = start; i <= end; i++)
				way.addNodeRef(ids[i]);
			tag(way, level);
			out.write(way);
			uncommitted++;
		}

		uncommitted += nodes;
		if (uncommitted >= COMMIT_SIZE) {
			uncommitted = 0;
			try {
				out.commit();
			} catch (XMLStreamException e) {
				throw new IOException("writing contours", e);
			}
		}
	}

	private void tag(OSMWay way, int level) {
		String ele = Integer.toString(level);
		String type;
		boolean named;
		if (majorStep > 0 && level % majorStep == 0) {
			type = "elevation_major";
			named = true;
		} else if (mediumStep > 0 && level % mediumStep == 0) {
			type = "elevation_medium";
			named = nameMedium;
		} else {
			type = "elevation_minor";
			named = nameMinor;
		}
		way.setTag("contour", "elevation");
		way.setTag("ele", ele);
		way.setTag("contour_ext", type);
		if (named)
			way.setTag("name", ele);
	}

	private static synchronized long newId() {
		return nextId++;
	}

	/**
	 * Douglas-Peucker thinning.
	 * @return indexes of the points kept, first and last point always
	 */
	static int[] simplify(PointList line) {
		int n = line.getSize();
		boolean[] keep = new boolean[n];
		keep[0] = true;
		keep[n - 1] = true;
		int[] stack = new int[64];
		int top = 0;
		stack[top++] = 0;
		stack[top++] = n - 1;
		double tolerance2 = TOLERANCE * TOLERANCE;
		while (top > 0) {
			int b = stack[--top];
			int a = stack[--top];
			double ax = line.x[a], ay = line.y[a];
			double dx = line.x[b] - ax, dy = line.y[b] - ay;
			double len2 = dx * dx + dy * dy;
			int farthest = -1;
			double max = tolerance2;
			for (int i = a + 1; i < b; i++) {
				// distance from the segment a-b
				double px = line.x[i] - ax, py = line.y[i] - ay;
				double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / len2));
				double ex = px - t * dx, ey = py - t * dy;
				double d2 = ex * ex + ey * ey;
				if (d2 > max) {
					max = d2;
					farthest = i;
				}
			}
			if (farthest > 0) {
				keep[farthest] = true;
				if (top + 4 > stack.length)
					stack = Arrays.copyOf(stack, stack.length * 2);
				stack[top++] = a;
				stack[top++] = farthest;
				stack[top++] = farthest;
				stack[top++] = b;
			}
		}
		int count = 0;
		for (boolean k : keep)
			if (k)
				count++;
		int[] result = new int[count];
		for (int i = 0, j = 0; i < n; i++)
			if (keep[i])
				result[j++] = i;
		return result;
	}

	/** Completes and closes the output file, if one is open. */
	public void close() throws IOException, XMLStreamException {
		if (out != null) {
			OSMOutputFile file = out;
			out = null;
			file.close();
		}
	}

	/** @return number of nodes of the lines so far */
	public long getPointCount() {
		return pointCount;
	}

	/** @return total length of the lines so far, in grid cells (3") */
	public double getLineLength() {
		return lineLength;
	}
}
