package fr.belsarel.WMaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A curve of network calculus: a function of the time t >= 0 (seconds) to bits, or +infinity.
 * <p>
 * It is piecewise linear and left-continuous: its value at 0 is v0; on (x[k], x[k+1]] it is
 * y[k] + s[k] (t - x[k]), y[k] being the limit just after x[k]; x[0] is 0 and the last piece runs for ever.
 * A piece whose y is infinite is infinite all along (a Dirac is +infinity after its delay).
 */
public class WFunc {

	/** relative tolerance on times, and on values and slopes */
	static final double EPS_TIME = 1e-12;
	static final double EPS_VALUE = 1e-9;

	/** the operations of two curves, point by point */
	enum Op {
		ADD, SUB, MIN, MAX
	}

	protected double v0;
	protected double[] x;
	protected double[] y;
	protected double[] s;

	WFunc(double v0, double[] x, double[] y, double[] s) {
		this.v0 = v0;
		this.x = x;
		this.y = y;
		this.s = s;
	}

	protected WFunc(WFunc other) {
		this(other.v0, other.x.clone(), other.y.clone(), other.s.clone());
	}

	/** @return the value at t */
	public double f(double t) {
		if (t <= 0) return v0;
		return val(pieceAt(t), t);
	}

	/** @return the piece on which t lies: (x[k], x[k+1]] */
	int pieceAt(double t) {
		int k = Arrays.binarySearch(x, t);
		if (k < 0) return -k - 2;
		return Math.max(0, k - 1);
	}

	/** @return the piece that starts at t or before it, the value just after t being on it */
	int pieceFrom(double t) {
		int k = Arrays.binarySearch(x, t);
		return k < 0 ? -k - 2 : k;
	}

	/** @return the value of the line of piece k at t */
	double val(int k, double t) {
		if (Double.isInfinite(y[k])) return y[k];
		return y[k] + s[k] * (t - x[k]);
	}

	/** @return the end of piece k */
	double end(int k) {
		return k + 1 < x.length ? x[k + 1] : Double.POSITIVE_INFINITY;
	}

	int last() {
		return x.length - 1;
	}

	// =====================================================================
	// the operations that the engines call
	// =====================================================================

	/** @return f + c, at every t including 0 */
	public static WFunc add(WFunc f, double c) {
		WFunc res = new WFunc(f);
		res.v0 += c;
		for (int k = 0; k < res.y.length; k++) res.y[k] += c;
		return res;
	}

	/** @return f - g */
	public static WFunc sub(WFunc f, WFunc g) {
		return combine(f, g, Op.SUB);
	}

	/**
	 * @return the delay bound: sup over t >= 0 of inf{ d >= 0 : ac(t) <= sc(t + d) }, +infinity when unbounded
	 */
	public static double getWopHorizontalDeviation(WFunc sc, WFunc ac) {
		int la = ac.last();
		int ls = sc.last();
		if (Double.isFinite(ac.y[la]) && Double.isFinite(sc.y[ls]) && ac.s[la] > sc.s[ls] * (1 + EPS_VALUE)) {
			return Double.POSITIVE_INFINITY;
		}
		// the values that the service takes at its breakpoints: the hit changes when the arrival passes one
		ArrayList<Double> levels = new ArrayList<>();
		levels.add(sc.v0);
		for (int k = 0; k <= ls; k++) {
			levels.add(sc.y[k]);
			if (k < ls) levels.add(sc.val(k, sc.x[k + 1]));
		}
		double[] values = levels.stream().mapToDouble(Double::doubleValue).filter(Double::isFinite).sorted().toArray();

		ArrayList<Double> times = new ArrayList<>();
		for (int k = 0; k <= la; k++) {
			times.add(ac.x[k]);
			if (ac.s[k] <= 0 || Double.isInfinite(ac.y[k])) continue;
			double hi = ac.val(k, ac.end(k));
			int i = Arrays.binarySearch(values, ac.y[k]);
			for (i = i < 0 ? -i - 1 : i; i < values.length && values[i] < hi; i++) {
				times.add(ac.x[k] + (values[i] - ac.y[k]) / ac.s[k]);
			}
		}
		double res = 0;
		for (double t : times) {
			res = Math.max(res, sc.hit(t, ac.f(t), false) - t);
			int k = ac.pieceFrom(t);
			res = Math.max(res, sc.hit(t, ac.val(k, t), ac.s[k] > 0) - t);
			if (Double.isInfinite(res)) break;
		}
		return res;
	}

	/**
	 * @return the first time from t0 on where this curve reaches the level (non strict), or the time after
	 *         which it passes it (strict); +infinity when never
	 */
	double hit(double t0, double level, boolean strict) {
		double tol = EPS_VALUE * Math.max(1, Math.abs(level));
		if (!strict && f(t0) >= level - tol) return t0;
		for (int k = pieceFrom(t0); k < x.length; k++) {
			double start = Math.max(t0, x[k]);
			double v = val(k, start);
			if (strict ? v > level + tol : v >= level - tol) return start;
			if (s[k] > 0 && Double.isFinite(v)) {
				double t = start + (level - v) / s[k];
				if (t <= end(k)) return t;
			}
		}
		return Double.POSITIVE_INFINITY;
	}

	/** @return the backlog bound: sup over t >= 0 of ac(t) - sc(t), +infinity when unbounded */
	public static double getWopVerticalDeviation(WFunc sc, WFunc ac) {
		return sup(combine(ac, sc, Op.SUB));
	}

	/** @return the least upper bound of the curve */
	static double sup(WFunc f) {
		double res = f.v0;
		for (int k = 0; k < f.x.length; k++) {
			res = Math.max(res, f.y[k]);
			if (k < f.last()) res = Math.max(res, f.val(k, f.x[k + 1]));
			else if (f.s[k] > 0 && Double.isFinite(f.y[k])) res = Double.POSITIVE_INFINITY;
		}
		return res;
	}

	// =====================================================================
	// point by point operations
	// =====================================================================

	static boolean nearTime(double a, double b) {
		if (Double.isInfinite(a) || Double.isInfinite(b)) return a == b;
		return Math.abs(a - b) <= EPS_TIME * Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
	}

	static boolean nearValue(double a, double b) {
		if (Double.isInfinite(a) || Double.isInfinite(b)) return a == b;
		return Math.abs(a - b) <= EPS_VALUE * Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
	}

	/** @return f op g, point by point, split where the two lines of a min or a max cross */
	static WFunc combine(WFunc f, WFunc g, Op op) {
		double[] xs = mergeTimes(f.x, g.x);
		Builder b = new Builder(apply(op, f.v0, g.v0));
		for (int i = 0; i < xs.length; i++) {
			double a = xs[i];
			double e = i + 1 < xs.length ? xs[i + 1] : Double.POSITIVE_INFINITY;
			double mid = Double.isInfinite(e) ? 2 * a + 1 : (a + e) / 2;
			int kf = f.pieceAt(mid);
			int kg = g.pieceAt(mid);
			double fa = f.val(kf, a), fs = Double.isInfinite(fa) ? 0 : f.s[kf];
			double ga = g.val(kg, a), gs = Double.isInfinite(ga) ? 0 : g.s[kg];
			switch (op) {
			case ADD:
				b.add(a, fa + ga, fs + gs);
				break;
			case SUB:
				b.add(a, fa - ga, fs - gs);
				break;
			default:
				boolean min = op == Op.MIN;
				boolean fFirst = nearValue(fa, ga) ? (min ? fs <= gs : fs >= gs) : (min ? fa < ga : fa > ga);
				b.add(a, fFirst ? fa : ga, fFirst ? fs : gs);
				if (Double.isFinite(fa) && Double.isFinite(ga) && fs != gs) {
					double cross = a + (ga - fa) / (fs - gs);
					if (cross > a && cross < e && !nearTime(cross, a) && !nearTime(cross, e)) {
						b.add(cross, fFirst ? ga + gs * (cross - a) : fa + fs * (cross - a), fFirst ? gs : fs);
					}
				}
			}
		}
		return b.build();
	}

	private static double apply(Op op, double a, double b) {
		switch (op) {
		case ADD:
			return a + b;
		case SUB:
			return a - b;
		case MIN:
			return Math.min(a, b);
		default:
			return Math.max(a, b);
		}
	}

	private static double[] mergeTimes(double[] a, double[] b) {
		double[] all = new double[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		Arrays.sort(all);
		int n = 0;
		for (double t : all) {
			if (n == 0 || !nearTime(all[n - 1], t)) all[n++] = t;
		}
		return Arrays.copyOf(all, n);
	}

	// =====================================================================
	// min-plus convolution and deconvolution
	// =====================================================================

	/** @return (f (x) g)(t) = inf over 0 <= u <= t of f(u) + g(t - u) */
	static WFunc convolution(WFunc f, WFunc g) {
		double inf = Double.POSITIVE_INFINITY;
		List<WFunc> parts = new ArrayList<>();
		for (int i = 0; i < f.x.length; i++) {
			if (Double.isFinite(g.v0)) parts.add(linePart(f, i, g.v0, inf)); // g(0) + f(t)
		}
		for (int j = 0; j < g.x.length; j++) {
			if (Double.isFinite(f.v0)) parts.add(linePart(g, j, f.v0, inf)); // f(0) + g(t)
		}
		for (int i = 0; i < f.x.length; i++) {
			for (int j = 0; j < g.x.length; j++) {
				// the piece of the least slope first, then the other
				boolean fFirst = f.s[i] <= g.s[j];
				WFunc p = fFirst ? f : g, q = fFirst ? g : f;
				int ip = fFirst ? i : j, iq = fFirst ? j : i;
				double y1 = p.y[ip], s1 = p.s[ip], lo1 = p.x[ip], hi1 = p.end(ip);
				double y2 = q.y[iq], s2 = q.s[iq], lo2 = q.x[iq], hi2 = q.end(iq);
				if (Double.isInfinite(y1) || Double.isInfinite(y2)) continue;
				double c2 = Double.isInfinite(hi1) ? 0 : y1 + y2 + s1 * (hi1 - lo1) - s2 * (hi1 + lo2);
				parts.add(part(lo1 + lo2, y1 + y2 - s1 * (lo1 + lo2), s1, hi1 + lo2, c2, s2, hi1 + hi2, inf));
			}
		}
		return envelope(parts, Op.MIN, f.v0 + g.v0, inf);
	}

	/**
	 * @return (f (/) g)(t) = sup over u >= 0 of f(t + u) - g(u); +infinity everywhere when f grows faster than g
	 */
	static WFunc deconvolution(WFunc f, WFunc g) {
		double inf = Double.POSITIVE_INFINITY;
		int lf = f.last(), lg = g.last();
		if (Double.isFinite(g.y[lg]) && f.s[lf] > g.s[lg] * (1 + EPS_VALUE)) {
			return new WFunc(inf, new double[] { 0 }, new double[] { inf }, new double[] { 0 });
		}
		List<WFunc> parts = new ArrayList<>();
		if (Double.isFinite(g.v0)) parts.add(add(f, -g.v0)); // u = 0
		for (int i = 0; i <= lf; i++) {
			for (int j = 0; j <= lg; j++) {
				double y1 = f.y[i], s1 = f.s[i], lo1 = f.x[i], hi1 = f.end(i);
				double y2 = g.y[j], s2 = g.s[j], lo2 = g.x[j], hi2 = g.end(j);
				if (Double.isInfinite(y1) || Double.isInfinite(y2)) continue;
				double from = lo1 - hi2, to = hi1 - lo2;
				if (s1 > s2 && (Double.isFinite(hi1) || Double.isFinite(hi2))) {
					// the best u is the latest one: min(hi2, hi1 - t)
					double c1 = Double.isInfinite(hi2) ? 0 : y1 + s1 * (hi2 - lo1) - y2 - s2 * (hi2 - lo2);
					double c2 = Double.isInfinite(hi1) ? 0 : y1 + s1 * (hi1 - lo1) - y2 - s2 * (hi1 - lo2);
					double split = Double.isInfinite(hi2) ? -inf : Double.isInfinite(hi1) ? inf : hi1 - hi2;
					parts.add(part(from, c1, s1, split, c2, s2, to, -inf));
				} else {
					// the best u is the earliest one: max(lo2, lo1 - t)
					double c1 = y1 - y2 - s2 * (lo1 - lo2);
					double c2 = y1 - y2 + s1 * (lo2 - lo1);
					parts.add(part(from, c1, s2, lo1 - lo2, c2, s1, to, -inf));
				}
			}
		}
		return envelope(parts, Op.MAX, sup(combine(f, g, Op.SUB)), -inf);
	}

	/** @return the line of piece k of f, raised by c, on that piece only */
	private static WFunc linePart(WFunc f, int k, double c, double outside) {
		double lo = f.x[k];
		return part(lo, f.y[k] + c - f.s[k] * lo, f.s[k], f.end(k), 0, 0, f.end(k), outside);
	}

	/**
	 * @return a curve that is c1 + s1 t on (from, split], c2 + s2 t on (split, to) and outside elsewhere, for
	 *         t > 0
	 */
	private static WFunc part(double from, double c1, double s1, double split, double c2, double s2, double to,
			double outside) {
		Builder b = new Builder(outside);
		double lo = Math.max(from, 0);
		if (to <= lo) return null;
		if (lo > 0) b.add(0, outside, 0);
		if (split > lo) b.add(lo, c1 + s1 * lo, s1);
		double m = Math.max(split, lo);
		if (to > m) b.add(m, c2 + s2 * m, s2);
		if (Double.isFinite(to)) b.add(to, outside, 0);
		return b.build();
	}

	/** @return the lower (MIN) or upper (MAX) envelope of the parts, with the value v0 at 0 */
	private static WFunc envelope(List<WFunc> parts, Op op, double v0, double outside) {
		parts.removeIf(p -> p == null);
		if (parts.isEmpty()) parts.add(new WFunc(outside, new double[] { 0 }, new double[] { outside }, new double[] { 0 }));
		while (parts.size() > 1) {
			List<WFunc> next = new ArrayList<>();
			for (int i = 0; i < parts.size(); i += 2) {
				next.add(i + 1 < parts.size() ? combine(parts.get(i), parts.get(i + 1), op) : parts.get(i));
			}
			parts = next;
		}
		WFunc res = parts.get(0);
		res.v0 = v0;
		return res;
	}

	/** @return this curve in the fewest pieces */
	WFunc merged() {
		Builder b = new Builder(v0);
		for (int k = 0; k < x.length; k++) b.add(x[k], y[k], s[k]);
		return b.build();
	}

	/** Takes the data of another curve. */
	void assign(WFunc other) {
		v0 = other.v0;
		x = other.x;
		y = other.y;
		s = other.s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[f(0)=").append(v0);
		for (int k = 0; k < x.length; k++) {
			sb.append(" | ").append(x[k]).append(": ").append(y[k]);
			if (s[k] != 0) sb.append(s[k] > 0 ? " +" : " ").append(s[k]).append("/s");
		}
		return sb.append("]").toString();
	}

	/** Puts pieces one after the other, joining a piece to the one before when it goes on the same line. */
	static class Builder {
		private final double v0;
		private double[] x = new double[8], y = new double[8], s = new double[8];
		private int n = 0;

		Builder(double v0) {
			this.v0 = v0;
		}

		void add(double xs, double ys, double ss) {
			if (Double.isInfinite(ys)) ss = 0;
			if (n > 0 && (xs <= x[n - 1] || nearTime(xs, x[n - 1]))) {
				n--; // the piece before has no length: replace it
			}
			if (n > 0) {
				double prev = Double.isInfinite(y[n - 1]) ? y[n - 1] : y[n - 1] + s[n - 1] * (xs - x[n - 1]);
				if (nearValue(prev, ys) && nearValue(s[n - 1], ss)) return;
			}
			if (n == x.length) {
				x = Arrays.copyOf(x, 2 * n);
				y = Arrays.copyOf(y, 2 * n);
				s = Arrays.copyOf(s, 2 * n);
			}
			x[n] = n == 0 ? 0 : xs;
			y[n] = ys;
			s[n] = ss;
			n++;
		}

		WFunc build() {
			return new WFunc(v0, Arrays.copyOf(x, n), Arrays.copyOf(y, n), Arrays.copyOf(s, n));
		}
	}
}
