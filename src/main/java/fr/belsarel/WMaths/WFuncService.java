package fr.belsarel.WMaths;

/**
 * A service curve: the least data that a server is bound to serve in any backlogged interval of length t.
 */
public class WFuncService extends WFunc {

	public WFuncService(WFunc other) {
		super(other);
	}

	/** @return R max(0, t - T) */
	public static WFuncService createRateLatency(double R, double T) {
		return new WFuncService(new WFuncFactory(0).rateLatency_(R, T));
	}

	/** @return max(a, b), point by point */
	public static WFuncService max(WFuncService a, WFuncService b) {
		return new WFuncService(combine(a, b, Op.MAX));
	}

	/** @return min(a, b), point by point */
	public static WFuncService min(WFuncService a, WFuncService b) {
		return new WFuncService(combine(a, b, Op.MIN));
	}
}
