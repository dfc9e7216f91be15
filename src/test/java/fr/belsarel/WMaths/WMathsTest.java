/*
 * Each test samples a result with check and compares it with a definition built from f of the
 * operands. Convolution, deconvolution and the delay bound get their definitions from grid
 * searches of step H, so those comparisons allow TOL or a looser margin. All tests share the
 * static curves and never change them; simplify works on a copy of STAIRS.
 */
package fr.belsarel.WMaths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;

/** The WMaths operations against their definitions evaluated by brute force. */
class WMathsTest {
  private static final WFuncFactory F = new WFuncFactory(0);
  private static final WFuncUtil CC = new WFuncUtil();
  private static final double INF = Double.POSITIVE_INFINITY;
  /** grid of the brute force, and the error it may make on these slopes */
  private static final double H = 1e-3, TOL = 0.03;

  /**
   * Zero at 0, then 3 + t: rate 1, burst 3.
   */
  private static final WFuncArrival TB = WFuncArrival.createTokenBucket(1, 3);
  /** L = 2 every 1.5 with a jitter of 0.4 up to 6: steps after 0, 1.1, 2.6, 4.1, 5.6 and 7.1, then a line */
  private static final WFuncArrival STAIRS = new WFuncArrivalStairs(2, 1.5, 0.4, 6, 10);
  /**
   * Zero until 1.5, then 4 (t - 1.5).
   */
  private static final WFuncService RL = WFuncService.createRateLatency(4, 1.5);
  private static final WFuncService DIRAC = F.dirac(2);
  /** neither convex nor concave: a saw tooth */
  private static final WFuncService RESIDUAL = new WFuncService(CC.positivePart(WFunc.sub(F.linear(4), STAIRS)));

  /**
   * Definition of STAIRS before its line: at t = 1.1 it gives 2 ceil(1) = 2, and just after 1.1 it
   * gives 4.
   */
  private static double stair(double t) {
    return t == 0 ? 0 : 2 * Math.ceil((t + 0.4) / 1.5);
  }

  /** Compares the curve with its definition at t = 0 and at many points off the grid. */
  private static void check(String what, WFunc f, DoubleUnaryOperator definition, double until) {
    for (double t = 0; t <= until; t = t == 0 ? 0.0013 : t + 0.0371) {
      double expected = definition.applyAsDouble(t);
      // Infinite definitions are compared without a tolerance.
      if (Double.isInfinite(expected)) {
        assertEquals(expected, f.f(t), what + " at " + t);
      } else {
        assertEquals(expected, f.f(t), TOL, what + " at " + t);
      }
    }
  }

  /**
   * Starts from g(to), so the end point is tried even when the grid steps over it; when from >= to
   * it returns g(to) alone.
   */
  private static double inf(double from, double to, DoubleUnaryOperator g) {
    double res = g.applyAsDouble(to);
    for (double u = from; u < to; u += H) res = Math.min(res, g.applyAsDouble(u));
    return res;
  }

  private static double sup(double from, double to, DoubleUnaryOperator g) {
    return -inf(from, to, u -> -g.applyAsDouble(u));
  }

  @Test
  void pointwiseOperations() {
    // Gives 25 ordered pairs, each curve also paired with itself.
    WFunc[] curves = { TB, STAIRS, RL, RESIDUAL, DIRAC };
    for (WFunc f : curves) {
      for (WFunc g : curves) {
        String pair = f + " and " + g;
        check("max of " + pair, WFuncService.max(new WFuncService(f), new WFuncService(g)),
            t -> Math.max(f.f(t), g.f(t)), 12);
        check("min of " + pair, WFuncService.min(new WFuncService(f), new WFuncService(g)),
            t -> Math.min(f.f(t), g.f(t)), 12);
        // With DIRAC as g the difference is infinite after 2, and NaN when f is also DIRAC, so
        // that pair is left out.
        if (g != DIRAC) check("difference of " + pair, WFunc.sub(f, g), t -> f.f(t) - g.f(t), 12);
      }
    }
    check("sum", WFuncArrival.addRaw(TB, STAIRS), t -> TB.f(t) + STAIRS.f(t), 12);
    check("residual", RESIDUAL, t -> Math.max(0, 4 * t - STAIRS.f(t)), 12);
    check("raised", WFunc.add(RL, -2), t -> RL.f(t) - 2, 12);
    check("shaped", CC.shape(TB, 2), t -> Math.min(TB.f(t), 2 * t), 12);
    check("zero till 3", CC.zeroTill(TB, 3), t -> t <= 3 ? 0 : TB.f(t), 12);
    check("Dirac", DIRAC, t -> t <= 2 ? 0 : INF, 12);
    // Infinite right after 0, so already infinite at the first sample 0.0013.
    check("Dirac(0)", F.dirac(0), t -> t == 0 ? 0 : INF, 12);
  }

  @Test
  void staircases() {
    // The steps end at the first one that starts at or after the horizon 6, which is 7.1; from
    // there the line starts at 12 with slope 2/1.5.
    check("arrival stairs, then the line", STAIRS, t -> t <= 7.1 ? stair(t) : 12 + (t - 7.1) * 2 / 1.5, 12);
    WFunc lower = F.stairInf(1, 2, 5);
    WFunc upper = F.stairSup(1, 2, 5);
    check("lower stairs", lower, t -> t <= 5 ? 2 * Math.max(0, Math.ceil(t) - 1) : 2 * (t - 1), 12);
    check("upper stairs", upper, t -> t <= 5 ? 2 * Math.ceil(t) : 2 * (t + 1), 12);
    for (double t = 5; t < 12; t += 0.1) {
      assertTrue(lower.f(t) <= 2 * Math.max(0, Math.ceil(t) - 1) && upper.f(t) >= 2 * Math.ceil(t));
    }
    WFuncArrival simple = new WFuncArrival(STAIRS);
    // Horizon 3 and cap 5 t. Past 3 the definition is the curve itself, so only the bounds
    // asserted below constrain it there.
    CC.simplify(simple, 3, 5);
    check("simplified", simple, t -> t <= 3 ? Math.min(STAIRS.f(t), 5 * t) : simple.f(t), 12);
    for (double t = 3; t < 30; t += 0.1) {
      assertTrue(simple.f(t) >= STAIRS.f(t) - 1e-9 && simple.f(t) <= 5 * t + 1e-9, "simplified at " + t);
    }
    // Between 20 and 30 the slope is the final slope 2/1.5 of STAIRS.
    assertEquals(2 / 1.5, (simple.f(30) - simple.f(20)) / 10, 1e-9);
    // The pieces 3 + t, 4 + (t - 1) and 5 + (t - 2) lie on one line, so beautify leaves one piece
    // equal to TB.
    WFuncArrival raw = new WFuncArrival(new WFunc(0, new double[] { 0, 1, 2 }, new double[] { 3, 4, 5 },
        new double[] { 1, 1, 1 }));
    raw.beautify();
    assertEquals(1, raw.x.length);
    check("beautified", raw, t -> TB.f(t), 12);
  }

  @Test
  void convolution() {
    WFunc[][] pairs = { { TB, F.linear(10) }, { STAIRS, RL }, { RL, DIRAC }, { RESIDUAL, RL },
        { RESIDUAL, RESIDUAL }, { TB, DIRAC }, { STAIRS, F.stairSup(1, 2, 5) } };
    for (WFunc[] p : pairs) {
      WFunc f = p[0], g = p[1];
      check(f + " (x) " + g, WFunc.convolution(f, g), t -> inf(0, t, s -> f.f(s) + g.f(t - s)), 10);
    }
    check("convolve", CC.convolve(TB, F.linearMax(10)), t -> t == 0 ? 0 : Math.min(10 * t, 3 + t), 10);
    // RL.f returns its v0 of 0 for a negative argument, which matches the Dirac holding the result
    // at 0 until 2.
    check("convolute", CC.convolute(RL, DIRAC), t -> RL.f(t - 2), 10);
  }

  @Test
  void deconvolution() {
    WFunc[][] pairs = { { TB, RL }, { STAIRS, RL }, { STAIRS, RESIDUAL }, { TB, WFuncService.max(RL, DIRAC) },
        { CC.convolve(STAIRS, F.linearMax(3)), F.stairInf(1, 3, 20) } };
    for (WFunc[] p : pairs) {
      WFunc f = p[0], g = p[1];
      check(f + " (/) " + g, WFunc.deconvolution(f, g), t -> sup(0, 30, u -> f.f(t + u) - g.f(u)), 10);
    }
    // Burst 3 plus rate 1 times latency 1.5 gives 4.5 at 0, then slope 1.
    check("deconvolve", CC.deconvolve(TB, RL), t -> 3 + t + 1.5, 10);
    // Rate 0.5 is below TB's rate 1, so every sample is infinite and is compared exactly.
    check("faster than served", CC.deconvolve(TB, WFuncService.createRateLatency(0.5, 1)), t -> INF, 10);
  }

  /** @return the delay bound by brute force: the first grid time on which sc reaches ac(t) */
  private static double delay(WFunc sc, WFunc ac, double until) {
    double res = 0;
    // The sweep starts at 1e-9 so that the burst just after 0 is counted; tau then walks up by H
    // until sc reaches ac(t).
    for (double t = 0; t <= until; t = t == 0 ? 1e-9 : t + H) {
      double level = ac.f(t), tau = t;
      while (sc.f(tau) < level - 1e-9) tau += H;
      res = Math.max(res, tau - t);
    }
    return res;
  }

  @Test
  void deviations() {
    // by hand: the token bucket against the rate-latency and a Dirac; 2 + t against the stairs 2 (ceil(t) - 1):
    // levels just above 2 wait for the step after 2 (delay 2 just after 0), backlog 3 at 1
    assertEquals(1.5 + 3 / 4.0, WFunc.getWopHorizontalDeviation(RL, TB), 1e-12);
    assertEquals(3 + 1.5, WFunc.getWopVerticalDeviation(RL, TB), 1e-12);
    // Against DIRAC(2): the delay is 2 and the backlog is TB(2) = 5.
    assertEquals(2, WFunc.getWopHorizontalDeviation(DIRAC, TB), 1e-12);
    assertEquals(5, WFunc.getWopVerticalDeviation(DIRAC, TB), 1e-12);
    WFunc stairs = F.stairInf(1, 2, 50);
    WFunc tb2 = WFuncArrival.createTokenBucket(1, 2);
    assertEquals(2, WFunc.getWopHorizontalDeviation(stairs, tb2), 1e-12);
    assertEquals(3, WFunc.getWopVerticalDeviation(stairs, tb2), 1e-12);
    // Service rate 0.5 is below arrival rate 1, so both bounds are unbounded.
    assertEquals(INF, WFunc.getWopHorizontalDeviation(WFuncService.createRateLatency(0.5, 0), TB));
    assertEquals(INF, WFunc.getWopVerticalDeviation(WFuncService.createRateLatency(0.5, 0), TB));
    // the saw tooth service is not monotone: brute force
    for (WFunc ac : new WFunc[] { TB, STAIRS }) {
      // The tolerance 0.01 covers the error of the H grid used by delay.
      assertEquals(delay(RESIDUAL, ac, 20), WFunc.getWopHorizontalDeviation(RESIDUAL, ac), 0.01);
    }
  }
}
