package fr.belsarel.WoPANets.analysis.nc.maths;

/*
 * A piece of a curve: it starts at the point (x, y) and goes on with the rate r
 * until the next segment of the curve starts.
 */
public class Segment {

	private double x;
	private double y;
	private double r;

	public double getX() {return x;}
	public double getY() {return y;}
	public double getR() {return r;}

	/**
	 * The rate r is set only here: update moves the start point, so a segment with another rate
	 * must be a new Segment.
	 */
	public Segment(double x, double y, double r) {
		this.x = x;
		this.y = y;
		this.r = r;
	}

	// move the starting point of the segment, its rate is kept
	public void update(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public String toString() {
		return "Segment(" + x + "," + y + "," + r + ")";
	}
}
