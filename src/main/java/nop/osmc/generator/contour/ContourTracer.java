package nop.osmc.generator.contour;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Traces contour lines over the elevation grid of a {@link DemArea} (marching squares).
 * The crossings of a level with the cell edges are joined into polylines: closed rings where
 * the level closes inside the area, open lines ending at the border of the area (or at voids).
 * The lines are handed to the {@link ContourAssembler} in grid coordinates.
 * A sample equal to the level counts as above it; saddle cells are resolved by the cell's mean value.
 */
public class ContourTracer {

	private DemArea area;
	private final ContourAssembler assembler;

	// open line ends by level and cell edge, see key()
	private HashMap<Long, Line> ends;
	private int width, height;
	private long edgeStride;
	private int baseLevel;

	public ContourTracer(ContourAssembler assembler) {
		this.assembler = assembler;
	}

	public ContourTracer(DemArea area, ContourAssembler assembler) {
		this(assembler);
		setElevationData(area);
	}

	/** @param area the loaded elevation grid */
	public void setElevationData(DemArea area) {
		this.area = area;
	}

	/**
	 * Traces the contour lines of all multiples of step within the elevation range of the area,
	 * except the sea level 0.
	 * @param step distance of the levels in metres; nothing is done if it is not positive
	 * @throws IOException if the assembler cannot write a line
	 */
	public void calculateContours(int step) throws IOException {
		if (step <= 0)
			return;
		width = area.getWidth();
		height = area.getHeight();
		float min = area.getMinElevation();
		float max = area.getMaxElevation();
		if (width < 2 || height < 2 || min > max)
			return;

		baseLevel = (int) Math.floor((double) min / step);
		edgeStride = 2L * width * height;
		ends = new HashMap<Long, Line>();
		try {
			float[] low = readRow(0);
			for (int y = 0; y < height - 1; y++) {
				float[] high = readRow(y + 1);
				for (int x = 0; x < width - 1; x++) {
					float sw = low[x], se = low[x + 1], nw = high[x], ne = high[x + 1];
					if (DemArea.isVoid(sw) || DemArea.isVoid(se) || DemArea.isVoid(nw) || DemArea.isVoid(ne))
						continue;
					double cellMin = Math.min(Math.min(sw, se), Math.min(nw, ne));
					double cellMax = Math.max(Math.max(sw, se), Math.max(nw, ne));
					// levels with cellMin < level <= cellMax
					int kLow = (int) Math.floor(cellMin / step) + 1;
					int kHigh = (int) Math.floor(cellMax / step);
					for (int k = kLow; k <= kHigh; k++) {
						if (k != 0)
							traceCell(x, y, k, k * step, sw, se, ne, nw);
					}
				}
				low = high;
			}

			// lines ending at voids
			IdentityHashMap<Line, Line> rest = new IdentityHashMap<Line, Line>();
			for (Line line : ends.values())
				rest.put(line, line);
			ArrayList<Line> lines = new ArrayList<Line>(rest.keySet());
			ends.clear();
			for (Line line : lines)
				emit(line, false);
		} finally {
			ends = null;
		}
	}

	private float[] readRow(int y) {
		float[] row = new float[width];
		for (int x = 0; x < width; x++)
			row[x] = area.get(x, y);
		return row;
	}

	// edge ids: horizontal edge from (x,y) to (x+1,y) and vertical edge from (x,y) to (x,y+1)
	private long key(int k, int x, int y, boolean vertical) {
		return (k - baseLevel) * edgeStride + 2L * ((long) y * width + x) + (vertical ? 1 : 0);
	}

	// cell with the south west corner (x,y); corner values sw, se, ne, nw
	private void traceCell(int x, int y, int k, int level, float sw, float se, float ne, float nw) throws IOException {
		int index = (sw >= level ? 1 : 0) | (se >= level ? 2 : 0) | (ne >= level ? 4 : 0) | (nw >= level ? 8 : 0);
		if (index == 0 || index == 15)
			return;

		// crossings on the south, east, north and west edge
		Crossing s = (index & 1) != (index >> 1 & 1) ? new Crossing(key(k, x, y, false), y == 0, x + interpolate(level, sw, se), y) : null;
		Crossing e = (index >> 1 & 1) != (index >> 2 & 1) ? new Crossing(key(k, x + 1, y, true), x + 1 == width - 1, x + 1, y + interpolate(level, se, ne)) : null;
		Crossing n = (index >> 3 & 1) != (index >> 2 & 1) ? new Crossing(key(k, x, y + 1, false), y + 1 == height - 1, x + interpolate(level, nw, ne), y + 1) : null;
		Crossing w = (index & 1) != (index >> 3 & 1) ? new Crossing(key(k, x, y, true), x == 0, x, y + interpolate(level, sw, nw)) : null;

		if (index == 5 || index == 10) {
			// saddle: the mean value decides whether the above corners are connected
			boolean centerAbove = (sw + se + ne + nw) / 4 >= level;
			if (centerAbove == (index == 5)) {
				segment(level, s, e);
				segment(level, w, n);
			} else {
				segment(level, w, s);
				segment(level, n, e);
			}
			return;
		}

		Crossing a = null, b = null;
		for (Crossing c : new Crossing[] { s, e, n, w }) {
			if (c == null)
				continue;
			if (a == null)
				a = c;
			else
				b = c;
		}
		segment(level, a, b);
	}

	// fraction of the way from value a to value b where the level is reached
	private static double interpolate(int level, float a, float b) {
		return ((double) level - a) / ((double) b - a);
	}

	// joins a segment to the open lines
	private void segment(int level, Crossing a, Crossing b) throws IOException {
		Line la = ends.remove(a.key);
		Line lb = ends.remove(b.key);
		if (la == null && lb == null) {
			Line line = new Line(level);
			line.append(a.x, a.y);
			line.append(b.x, b.y);
			line.setStart(a);
			line.setEnd(b);
			ends.put(a.key, line);
			ends.put(b.key, line);
			checkDone(line);
		} else if (lb == null) {
			if (la.endKey != a.key)
				la.reverse();
			la.append(b.x, b.y);
			la.setEnd(b);
			ends.put(b.key, la);
			checkDone(la);
		} else if (la == null) {
			if (lb.startKey != b.key)
				lb.reverse();
			lb.prepend(a.x, a.y);
			lb.setStart(a);
			ends.put(a.key, lb);
			checkDone(lb);
		} else if (la == lb) {
			la.closeRing();
			emit(la, true);
		} else {
			// la ... a - b ... lb; the longer line takes the points of the shorter one
			if (la.endKey != a.key)
				la.reverse();
			if (lb.startKey != b.key)
				lb.reverse();
			if (la.size() >= lb.size()) {
				la.appendAll(lb);
				la.endKey = lb.endKey;
				la.endBorder = lb.endBorder;
				ends.put(la.endKey, la);
				checkDone(la);
			} else {
				lb.prependAll(la);
				lb.startKey = la.startKey;
				lb.startBorder = la.startBorder;
				ends.put(lb.startKey, lb);
				checkDone(lb);
			}
		}
	}

	// a line with both ends on the border of the area is complete
	private void checkDone(Line line) throws IOException {
		if (line.startBorder && line.endBorder) {
			ends.remove(line.startKey);
			ends.remove(line.endKey);
			emit(line, false);
		}
	}

	private void emit(Line line, boolean closed) throws IOException {
		assembler.addLine(line.level, line.toPointList(), closed);
	}

	/** crossing of a level with a cell edge */
	private static class Crossing {
		final long key;
		final boolean border;
		final double x, y;

		Crossing(long key, boolean border, double x, double y) {
			this.key = key;
			this.border = border;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Polyline growing at both ends: the points are head in reverse order followed by tail,
	 * so it is reversed by swapping both lists.
	 */
	private static class Line {
		final int level;
		PointList head = new PointList(8);
		PointList tail = new PointList(16);
		long startKey, endKey;
		boolean startBorder, endBorder;

		Line(int level) {
			this.level = level;
		}

		int size() {
			return head.getSize() + tail.getSize();
		}

		void setStart(Crossing c) {
			startKey = c.key;
			startBorder = c.border;
		}

		void setEnd(Crossing c) {
			endKey = c.key;
			endBorder = c.border;
		}

		void append(double x, double y) {
			tail.add(x, y);
		}

		void prepend(double x, double y) {
			head.add(x, y);
		}

		void reverse() {
			PointList list = head;
			head = tail;
			tail = list;
			long key = startKey;
			startKey = endKey;
			endKey = key;
			boolean border = startBorder;
			startBorder = endBorder;
			endBorder = border;
		}

		// the point with index i
		double getX(int i) {
			int h = head.getSize();
			return i < h ? head.x[h - 1 - i] : tail.x[i - h];
		}

		double getY(int i) {
			int h = head.getSize();
			return i < h ? head.y[h - 1 - i] : tail.y[i - h];
		}

		void appendAll(Line other) {
			for (int i = 0, n = other.size(); i < n; i++)
				tail.add(other.getX(i), other.getY(i));
		}

		void prependAll(Line other) {
			for (int i = other.size() - 1; i >= 0; i--)
				head.add(other.getX(i), other.getY(i));
		}

		void closeRing() {
			append(getX(0), getY(0));
		}

		PointList toPointList() {
			int n = size();
			PointList list = new PointList(n);
			for (int i = 0; i < n; i++)
				list.add(getX(i), getY(i));
			return list;
		}
	}
}
