package fr.belsarel.WoPANets.analysis.nc.maths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The curves and deviations of the Lite and PMOO engines, worked by hand. */
class NcMathsTest {

  @Test
  void shapedTokenBucketsAddUpAndDeviate() {
    // two flows that left 1e8 b/s links: min(1e8 t, 4160 + 4e6 t) and min(1e8 t, 8320 + 4e6 t)
    ShapedTokenBucket a = ShapedTokenBucket.shape(new ShapedTokenBucket(4e6, 4160), 1e8);
    ShapedTokenBucket b = ShapedTokenBucket.shape(new ShapedTokenBucket(4e6, 8320), 1e8);
    ShapedTokenBucket sum = ShapedTokenBucket.add(a, b);
    // The 1.3e-6 step puts points on both sides of each kink: a meets its bucket at 4160 / 9.6e7
    // (about 43 us) and b at about 87 us.
    for (double t = 0; t < 3e-4; t += 1.3e-6) {
      assertEquals(Math.min(1e8 * t, 4160 + 4e6 * t) + Math.min(1e8 * t, 8320 + 4e6 * t), sum.f(t), 1e-6);
    }
    RateLatency link = new RateLatency(1e8);
    // the sum leads the link most where b meets its token bucket, at 8320 / 9.6e7
    assertEquals(13173.333e-8 - 8320 / 9.6e7, Calcul.getMaxHorizontalDeviationBeg(sum, link), 1e-11);
    // b equals the link's output there, so the vertical gap is a's value at that time, 4160 +
    // 346.67.
    assertEquals(13173.333 - 8320 / 9.6e7 * 1e8, Calcul.getMaxVerticalDeviationBeg(sum, link), 1e-3);
    assertEquals(Calcul.getMaxHorizontalDeviationBeg(sum, link), Calcul.getMaxHorizontalDeviation(sum, link), 1e-12);
    // out of a 10 us latency, a's token bucket (burst 4160) has grown by 4e6 x 10 us
    assertEquals(4160 + 40, Calcul.deconvolve(a, new RateLatency(1e8, 1e-5)).getBurst(), 1e-9);
  }

  @Test
  void tokenBucketsShiftAndMeet() {
    ShapedTokenBucket tb = new ShapedTokenBucket(4e6, 4000);
    // 40 us at 4e6 b/s adds 160 to the burst; toString gives the burst first, then the rate.
    assertEquals("TokenBucket(4160.0,4000000.0)", ShapedTokenBucket.shiftLeft(tb, 40e-6).toString());
    assertEquals("TokenBucket(3840.0,4000000.0)", ShapedTokenBucket.shiftDown(tb, 160).toString());
    // the lines meet at t = 2; or one is under the other all along
    ShapedTokenBucket min = ShapedTokenBucket.min(new ShapedTokenBucket(1, 10), new ShapedTokenBucket(5, 2));
    ShapedTokenBucket under = ShapedTokenBucket.min(new ShapedTokenBucket(5, 10), new ShapedTokenBucket(1, 2));
    for (double t = 0; t < 10; t += 0.1) {
      assertEquals(Math.min(10 + t, 2 + 5 * t), min.f(t), 1e-9);
      assertEquals(2 + t, under.f(t), 1e-9);
    }
    assertEquals(1.8, min.inv(11), 1e-12); // still on 2 + 5 t
    assertEquals(2, Calcul.getXIntersect_TokenBucket(new Segment(0, 10, 1), new Segment(0, 2, 5)), 1e-12);
    // parallel pieces on two lines never meet
    assertTrue(Double.isNaN(Beg.xIntersect(new Beg(0, 0, 2, 2), new Beg(1, 0, 3, 2))));
  }

  @Test
  void rateLatenciesMaxShiftAndResidual() {
    RateLatency max = RateLatency.max(new RateLatency(2, 1), new RateLatency(4, 2));
    for (double t = 0; t < 10; t += 0.1) {
      // The two lines cross at t = 3 (value 4): 2 (t - 1) is larger before it and 4 (t - 2) after
      // it.
      assertEquals(Math.max(0, Math.max(2 * (t - 1), 4 * (t - 2))), max.fBeg(t), 1e-9);
    }
    // 5 at rate 10 takes 0.5 off the latency of 1.
    assertEquals("RateLatency(10.0,0.5)", RateLatency.shift(new RateLatency(10, 1), 5).toString());
    // 10 (t - 1) meets 4 + 2 t at 1.75: the residual serves at 8 from there
    assertEquals("RateLatency(8.0,1.75)", RateLatency.subTB(new RateLatency(10, 1), 2, 4).toString());
    ShapedTokenBucket tb = new ShapedTokenBucket(2, 4);
    // Horizontal bound: latency plus burst over the service rate, 1 + 4 / 10.
    assertEquals(1 + 4 / 10.0, Calcul.getMaxHorizontalDeviation(tb, new RateLatency(10, 1)), 1e-12);
    // Vertical bound: burst plus the arrival rate times the latency, 4 + 2 x 1.
    assertEquals(4 + 2 * 1, Calcul.getMaxVerticalDeviation(tb, new RateLatency(10, 1)), 1e-12);
  }
}
