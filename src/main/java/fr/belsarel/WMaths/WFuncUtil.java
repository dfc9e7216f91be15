package fr.belsarel.WMaths;

/**
 * The operations of network calculus on curves.
 */
public class WFuncUtil {

	/** @return the min-plus convolution of two services */
	public WFuncService convolute(WFuncService f, WFuncService g) {
		return new WFuncService(WFunc.convolution(f, g));
	}

	/** @return the min-plus convolution of an arrival with a maximal service */
	public WFuncArrival convolve(WFuncArrival f, WFuncServiceMax g) {
		return new WFuncArrival(WFunc.convolution(f, g));
	}

	/** @return the min-plus deconvolution of an arrival by a service */
	public WFuncArrival deconvolve(WFuncArrival f, WFuncService g) {
		return new WFuncArrival(WFunc.deconvolution(f, g));
	}

	/** @return max(f, 0) */
	public WFunc positivePart(WFunc f) {
		return WFunc.combine(f, new WFuncFactory(0).linear(0), WFunc.Op.MAX);
	}

	/** @return min(f(t), C t) */
	public WFunc shape(WFunc f, double C) {
		return WFunc.combine(f, new WFuncFactory(0).linear(C), WFunc.Op.MIN);
	}

	/** @return 0 on [0, T], f after */
	public WFunc zeroTill(WFunc f, double T) {
		WFunc.Builder b = new WFunc.Builder(0);
		b.add(0, 0, 0);
		for (int k = f.pieceFrom(T); k < f.x.length; k++) {
			double start = Math.max(T, f.x[k]);
			b.add(start, f.val(k, start), f.s[k]);
		}
		return b.build();
	}

	/**
	 * In place: past the horizon, the pieces give way to one line of the final slope lying just above them,
	 * and the curve stays under C t.
	 */
	public void simplify(WFuncArrival f, double horizon, double C) {
		int h = f.pieceFrom(horizon);
		double r = f.s[f.last()];
		double b = Double.NEGATIVE_INFINITY;
		for (int k = h; k < f.x.length; k++) {
			double start = Math.max(horizon, f.x[k]);
			b = Math.max(b, f.val(k, start) - r * start);
			if (k < f.last()) b = Math.max(b, f.val(k, f.x[k + 1]) - r * f.x[k + 1]);
		}
		WFunc.Builder builder = new WFunc.Builder(f.v0);
		for (int k = 0; k < h || (k == h && f.x[k] < horizon); k++) {
			builder.add(f.x[k], f.y[k], f.s[k]);
		}
		builder.add(horizon, b + r * horizon, r);
		f.assign(shape(builder.build(), C));
	}
}
