/*
 * Plane geometry: the Euclidean distance between two points, and the point a given distance along
 * a segment.
 */
package evvero.mobile.core;

public class MathTools {

	public static double computeDistance(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static double computeDistance(PointF64 a, PointF64 b) {
		return computeDistance(a.x, a.y, b.x, b.y);
	}

	/**
	 * Writes into out the point at distance from (x1,y1) along the segment towards (x2,y2)
	 */
	public static PointF64 pointInLine(double x1, double y1, double x2, double y2, double distance, PointF64 out) {
		double length = computeDistance(x1, y1, x2, y2);
		// A zero-length segment has no direction, so the start point is returned rather than
		// dividing by zero.
		if (length == 0) {
			out.x = x1;
			out.y = y1;
		} else {
			// E.g. from (0,0) towards (3,4) the length is 5, and distance 2 gives (1.2, 1.6);
			// distances outside 0..length land beyond the ends.
			out.x = x1 + (x2 - x1) * distance / length;
			out.y = y1 + (y2 - y1) * distance / length;
		}
		return out;
	}
}
