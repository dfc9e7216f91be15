package fr.belsarel.WMaths;

/**
 * The arrival curve of a flow that sends a frame of L bits every bag seconds with a source jitter, each frame
 * arriving at the rate C: the staircase L ceil((t + jitter) / bag) (0 at 0) convolved with C t, so that each
 * step is a ramp of slope C. The steps are kept up to the first one that starts at or after the horizon; from
 * the top of that step on, the line of slope L / bag through the tops of the steps, which stays above them.
 */
public class WFuncArrivalStairs extends WFuncArrival {

	public WFuncArrivalStairs(double L, double bag, double jitter, double horizon, double C) {
		super(convolution(staircase(L, bag, jitter, horizon, C), new WFuncFactory(0).linear(C)));
	}

	/** @return the steps before their ramps: the ramp of the last step kept ends where the line starts */
	private static WFunc staircase(double L, double bag, double jitter, double horizon, double C) {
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
		b.add(start, L * (k + 1), 0);
		b.add(start + L / C, L * (k + 1), L / bag);
		return b.build();
	}
}
