package fr.belsarel.WMaths;

/**
 * An arrival curve: the most data that a flow may send in any interval of length t.
 */
public class WFuncArrival extends WFunc {

	public WFuncArrival(WFuncArrival other) {
		super(other);
	}

	WFuncArrival(WFunc other) {
		super(other);
	}

	/** @return the token bucket: 0 at 0, burst + rate t after */
	public static WFuncArrival createTokenBucket(double rate, double burst) {
		return new WFuncArrival(new WFunc(0, new double[] { 0 }, new double[] { burst }, new double[] { rate }));
	}

	/** @return a + b */
	public static WFuncArrival addRaw(WFuncArrival a, WFuncArrival b) {
		return new WFuncArrival(combine(a, b, Op.ADD));
	}

	/** Keeps the same function, in the fewest pieces. */
	public void beautify() {
		assign(merged());
	}
}
