/*
 * Estimates one missing height sample from its up to eight in-grid neighbours: evaluate forms a
 * weighted mean of the valid ones (weight 3 orthogonal, 2 diagonal) and counts the missing ones,
 * and fill writes that mean into the tile.
 */
package nop.osmc.generator.contour;

public class Gap {

	// the eight neighbours; orthogonal ones are weighted higher than diagonal ones
	private static final int[] dirX = new int[] { 1, 1, 0, -1, -1, -1, 0, 1 };
	private static final int[] dirY = new int[] { 0, 1, 1, 1, 0, -1, -1, -1 };
	private static final float[] factor = new float[] { 3, 2, 3, 2, 3, 2, 3, 2 };
	
	int x, y;
	float average; // weighted average value
	int gaps;

	public Gap(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void evaluate(DemTile tile) {
		int size = tile.getSize();
		average = 0;
		gaps = 0;
		
		int valid = 0;
		for (int dir = 0; dir < 8; dir++) {
			int x = this.x + dirX[dir];
			int y = this.y + dirY[dir];
			if (x >= 0 && x < size && y >= 0 && y < size) {
				float val = tile.get(x, y);
				if (val > -1000) {
					average += val * factor[dir];
					valid += factor[dir];
				} else {
					gaps++;
				}
			}
		}
		
		// E.g. orthogonal 100 and 110 with diagonal 90 give 810 / 8 = 101.25; with no valid
		// neighbour the average stays 0.
		if (valid > 0)
			average/=valid;
	}

	public int getGaps() {
		return gaps;
	}

	public void fill(DemTile tile) {
		tile.set(x, y, average);
		
	}
}
