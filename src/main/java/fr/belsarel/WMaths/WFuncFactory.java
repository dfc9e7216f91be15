package fr.belsarel.WMaths;

/**
 * Builds the usual curves.
 */
public class WFuncFactory {

	private static final double INF = Double.POSITIVE_INFINITY;

	/** The argument has no use in these curves. */
	public WFuncFactory(double unused) {
	}

	/** @return 0 on [0, T], +infinity after */
	public WFuncService dirac(double T) {
		if (T <= 0) return new WFuncService(new WFunc(0, new double[] { 0 }, new double[] { INF }, new double[] { 0 }));
		return new WFuncService(new WFunc(0, new double[] { 0, T }, new double[] { 0, INF }, new double[] { 0, 0 }));
	}

	/** @return C t, as a maximal service */
	public WFuncServiceMax linearMax(double C) {
		return new WFuncServiceMax(new WFuncService(linear(C)));
	}

	/** @return C t */
	public WFunc linear(double C) {
		return new WFunc(0, new double[] { 0 }, new double[] { 0 }, new double[] { C });
	}

	/** @return R max(0, t - T) */
	public WFunc rateLatency_(double R, double T) {
		if (T <= 0) return new WFunc(-R * T, new double[] { 0 }, new double[] { -R * T }, new double[] { R });
		return new WFunc(0, new double[] { 0, T }, new double[] { 0, 0 }, new double[] { 0, R });
	}

	/**
	 * @return the lower staircase height max(0, ceil(t / period) - 1), its steps kept up to the horizon, then
	 *         the line through the ends of the steps, which stays below them
	 */
	public WFunc stairInf(double period, double height, double horizon) {
		return stairs(period, height, horizon, 0, -1);
	}

	/**
	 * @return the upper staircase height ceil(t / period), its steps kept up to the horizon, then the line
	 *         through the tops of the steps, which stays above them
	 */
	public WFunc stairSup(double period, double height, double horizon) {
		return stairs(period, height, horizon, 1, 1);
	}

	/** @return height (k + first) on (k period, (k + 1) period], then height (t / period + line) */
	private WFunc stairs(double period, double height, double horizon, int first, int line) {
		WFunc.Builder b = new WFunc.Builder(0);
		int k = 0;
		do {
			b.add(k * period, height * (k + first), 0);
			k++;
		} while (k * period < horizon);
		b.add(k * period, height * (k + line), height / period);
		return b.build();
	}
}
