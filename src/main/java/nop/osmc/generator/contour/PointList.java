/*
 * Growable pair of parallel coordinate arrays, where size counts the stored points while the
 * arrays may be longer, and clear keeps the storage.
 */
package nop.osmc.generator.contour;

public class PointList {
	public double[] x;
	public double[] y;
	
	private int size;

	public PointList(int capacity) {
		x = new double[capacity];
		y = new double[capacity];
		size= 0;
	}

	public int getSize() {
		return size;
	}

	public int getLast() {
		return size -1;
	}

	public boolean isEmpty() {
		return size == 0;
	}


	public boolean pointEquals(int index,  double x1, double y1) {
		return 
				Math.abs (x[index]-x1) < 0.0001 &&
				Math.abs (y[index]-y1) < 0.0001;
	}

	/**
	 * Needs at least one point; it compares the first and last points within 0.0001 per axis, so a
	 * single point counts as a ring.
	 */
	public boolean isRing() {
		return 
				Math.abs (x[size-1]-x[0]) < 0.0001 &&
				Math.abs (y[size-1]-y[0]) < 0.0001;
	}

	public void clear() {
		size = 0;
	}

	// return new size
	public int add(double xIn, double yIn) {
		if (size >= x.length) {
			// Doubling needs a starting capacity of at least one, since zero stays zero.
			int capacity = x.length * 2;
			double[] xNew = new double[capacity];
			double[] yNew = new double[capacity];
			
			for (int i=0; i < size; i++) {
				xNew[i] = x[i];
				yNew[i] = y[i];
			}
			
			x = xNew;
			y = yNew;
		}
		
		x[size] = xIn;
		y[size] = yIn;
		
		return ++size;
	}
}
