/*
 * A mutable pair of double coordinates, x and y.
 */
package evvero.mobile.core;

public class PointF64 {

	public double x;
	public double y;

	public PointF64() {
	}

	public PointF64(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
