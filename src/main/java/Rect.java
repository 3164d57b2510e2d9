/**
 * Axis-aligned rectangle whose constructor swaps reversed coordinates, so as built left ≤ right
 * and top ≤ bottom, keeping width and height non-negative.
 */
public class Rect {

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect(int left, int top, int right, int bottom) {

		if (left <= right) {
			this.left = left;
			this.right = right;
		} else {
			this.left = right;
			this.right = left;
		}

		if (top <= bottom) {
			this.top = top;
			this.bottom = bottom;
		} else {
			this.top = bottom;
			this.bottom = top;
		}
	}

	/**
	 * Returns null for null input, otherwise a new shifted copy; e.g. (0,0,4,3) moved by (2,5)
	 * gives (2,5,6,8).
	 */
	public static Rect translate(Rect r, int x, int y) {

		Rect rect = null;
		if (r != null) {
			rect = new Rect(r.left + x, r.top + y, r.right + x, r.bottom + y);
		}

		return rect;
	}

	public int width() {

		return right - left;
	}

	public int height() {

		return bottom - top;
	}
}
