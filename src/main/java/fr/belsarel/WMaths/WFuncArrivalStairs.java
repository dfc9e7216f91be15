package fr.belsarel.WMaths;

/**
 * The arrival curve of a flow that sends a frame of L bits every bag seconds with a source jitter, each frame
 * coming whole: the staircase L ceil((t + jitter) / bag) (0 at 0), with no ramp, since the engine models the
 * serialization on a link itself. The steps are kept up to the first one that starts at or after the horizon;
 * from the top of that step on, the line of slope L / bag through the tops of the steps, which stays above them.
 * C has no use in it.
 */
public class WFuncArrivalStairs extends WFuncArrival {

	public WFuncArrivalStairs(double L, double bag, double jitter, double horizon, double C) {
		super(staircase(L, bag, jitter, horizon));
	}

	private static WFunc staircase(double L, double bag, double jitter, double horizon) {
		long n0 = (long) Math.floor(jitter / bag) + 1; // frames sent at once
		Builder b = new Builder(0);
		b.add(0, L * n0, 0);
		long k = n0;
		double start = k * bag - jitter; // the k-th frame comes after this time
		while (start < horizon) {
			b.add(start, L * (k + 1), 0);
			k++;
			start = k * bag - jitter;
		}
		b.add(start, L * (k + 1), L / bag);
		return b.build();
	}
}
