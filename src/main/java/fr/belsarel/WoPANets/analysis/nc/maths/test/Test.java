/*
 * Runs randomized and fixed-case consistency checks on the network-calculus curve classes.
 * RateLatency curves are combined with max, and ShapedTokenBucket curves with add and shape. Pairs
 * of results that should agree are then compared: f against fBeg, the two deviation routines, an
 * inverse round trip and swapped add operands. A further check confirms that the slope really
 * changes at each listed x bound. Each comparison goes through the relative-tolerance diff; a
 * mismatch is printed to stderr and the process exits with status 1, so "Ok" appears only after
 * every enabled section passes.
 */
package fr.belsarel.WoPANets.analysis.nc.maths.test;

import fr.belsarel.WoPANets.analysis.nc.maths.Beg;
import fr.belsarel.WoPANets.analysis.nc.maths.Calcul;
import fr.belsarel.WoPANets.analysis.nc.maths.Function;
import fr.belsarel.WoPANets.analysis.nc.maths.RateLatency;
import fr.belsarel.WoPANets.analysis.nc.maths.ShapedTokenBucket;
import fr.belsarel.wpnbasic.util.VRMisc;

import java.util.List;

public class Test {
	
	// configuration
	private static final boolean RL_BASE = true;		// Rate-Latency
	/**
	 * Together with RL_BASE, selects which curve families the inverse checks use; TB_BASE also
	 * gates the token-bucket equality section.
	 */
	private static final boolean TB_BASE = true;		// Token Bucket
	
	/**
	 * Enables the pInv round-trip section near the end of main.
	 */
	private static final boolean F_INV = true;
	private static final boolean DEV = true;		// Deviations Test
	
	public static void main(String[] args) {
		
		// Aggregates built this way have rates near capacity and latencies just above 5. A
		// relative gap above 1e-5 between the two deviation routines is only reported; above 1e-4
		// it stops the run.
		if (DEV) {
			for (int i = 0; i< 100000; i++) {
				if(i%1000==0) System.out.println(i);
				// capacity lies in [5e7, 1e8); each rate is capacity scaled by a factor in [0.8,
				// 1.2), and each latency lies in [5, 5.0005).
				double capacity = 1E7*(5+5*Math.random());
				RateLatency rl = new RateLatency(capacity*(0.8+Math.random()*(0.4)), 5+5*Math.random()*(0.0001));
				for(int k=0;k<4;k++) {
					RateLatency rl0 = new RateLatency(capacity*(0.8+Math.random()*(0.4)), 5+5*Math.random()*(0.0001));
					rl = RateLatency.max(rl, rl0);
				}
				
				
				// Five buckets of rate capacity/10 and burst in [5000, 10000) are summed and then
				// shaped at 1e8.
				ShapedTokenBucket tb = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				for(int k=0;k<4;k++) {
					ShapedTokenBucket tb0 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
					tb = ShapedTokenBucket.add(tb,tb0);
				}
				tb = ShapedTokenBucket.shape(tb, 1E8);
				
				double a = Calcul.getMaxVerticalDeviation(tb, rl);
				double b = Calcul.getMaxVerticalDeviationBeg(tb, rl);
				// The deviation checks use looser tolerances than the 1e-6 default, because the
				// two routines may round differently on these large magnitudes.
				if(diff(a, b,1e-5)) {
					System.err.println("V >   "+a+"!="+b);
					if(diff(a, b,1e-4)) {
						System.exit(1);
						break;
					}
				}
				a = Calcul.getMaxHorizontalDeviation(tb, rl);
				b = Calcul.getMaxHorizontalDeviationBeg(tb, rl);
				if(diff(a, b,1e-5)) {
					System.err.println("H >   "+a+"!="+b);
					if(diff(a, b,1e-4)) {
						System.exit(1);
						break;
					}
				}
			}
		}
		
		
		
		
		
		//xIntersect
		{
		// Each printed line is prefixed by the value the call is expected to return, so the output
		// is checked by eye, not asserted.
		Beg b1 = new Beg(0, 0, 1, 1);
		Beg b2 = new Beg(0, 0, 2, 2);
		Beg b3 = new Beg(0, 1.5, 3, 1.5);
		Beg b3inf = new Beg(0, 1.5, 0);		// + INF
		System.out.println("0.0:"+Beg.xIntersect(b1,b2));
		System.out.println("1.5:"+Beg.xIntersect(b3,b2));
		System.out.println("NaN:"+Beg.xIntersect(b3,b1));
		System.out.println("1.5:"+Beg.xIntersect(b3inf,b2));
		System.out.println("NaN:"+Beg.xIntersect(b3inf,b1));
		
		Beg b11 = new Beg(1, 1, 3, 3);
		Beg b21 = new Beg(1, 3, 3, 1);
		System.out.println("2.0:"+Beg.xIntersect(b11,b21));
		System.out.println("2.0:"+Beg.xIntersect(b21,b11));
		System.out.println("1.0:"+Beg.xIntersect(b11,b11));
		}
		
		{
		double x;
		// Fixed parameter sets with one chosen x each; they print the segments from getBegs and
		// then run the f-against-fBeg check at that point.
		RateLatency rl1 = new RateLatency(0.6452277370893141, 0.05840413823461854);
		RateLatency rl2 = new RateLatency(0.6019770588881077, 1.795479106956011);
		RateLatency rl3 = new RateLatency(0.9917162175118545, 0.493061783906793);
		x = 1;
		RateLatency rl = RateLatency.max(RateLatency.max(rl1, rl2),rl3);
		System.out.println(VRMisc.collection2niceString(rl.getBegs()));
		pBeg(rl,x);
		}

		{
		double x;
		RateLatency rl1 = new RateLatency(0.7371792186149483, 0.12428835039241859);
		RateLatency rl2 = new RateLatency(0.16696955428445293, 1.3066039173719102);
		RateLatency rl3 = new RateLatency(1.6018627570398167, 0.9364547699654597);
		x = 1.6500000000000001;
		RateLatency rl = RateLatency.max(RateLatency.max(rl1, rl2),rl3);
		System.out.println(VRMisc.collection2niceString(rl.getBegs()));
		pBeg(rl,x);
		}

		
		{
		double x;
		RateLatency rl1 = new RateLatency(0.3666712806501172, 0.7132308033488011);
		RateLatency rl2 = new RateLatency(0.3805609532188323, 1.6191041361770466);
		RateLatency rl3 = new RateLatency(0.26734820854456387, 0.11040662537388035);
		RateLatency rl4 = new RateLatency(2.963034759987982, 1.591184097046318);
		x = 1.9800000000000002;
		// The max is taken in a different grouping than in the earlier fixed cases, so the
		// pairwise combination order is also exercised.
		RateLatency rl = RateLatency.max(RateLatency.max(rl1, rl4),RateLatency.max(rl2,rl3));
		System.out.println(VRMisc.collection2niceString(rl.getBegs()));
		pBeg(rl,x);
		}
		
		/********************************/
		/*          BEG TEST            */
		/********************************/
		for (int i = 0; i< 10000; i++) {
			RateLatency rl1 = new RateLatency(10*Math.random(), 10*Math.random());
			RateLatency rl2 = new RateLatency(10*Math.random(), 10*Math.random());
			RateLatency rl3 = new RateLatency(10*Math.random(), 10*Math.random());
			RateLatency rl4 = new RateLatency(10*Math.random(), 10*Math.random());
			RateLatency rl = RateLatency.max(RateLatency.max(rl1, rl4),RateLatency.max(rl2,rl3));
			if(i%1000==0) System.out.println(i);
			// Steps are random in [0, 0.33), so the sample points differ on every run and cover
			// the curve unevenly.
			for(double x=0;x<100;x+=0.33*Math.random()) {
				pBeg(rl,x);
			}
		}
		for (int i = 0; i< 10000; i++) {
			RateLatency rl = new RateLatency(10*Math.random(), 10*Math.random());
			// The bound 2+Math.random()*32 is redrawn on each test of the condition, so the number
			// of curves merged varies and is not fixed in advance.
			for(int h=0;h<2+Math.random()*32;h++) {
				RateLatency rl0 = new RateLatency(10*Math.random(), 10*Math.random());
				rl = RateLatency.max(rl, rl0);
			}
			if(i%1000==0) System.out.println(i);
			// The upper limit is also redrawn on each iteration, so sampling can reach far beyond
			// 100.
			for(double x=0;x<100+10000*Math.random();x+=0.33*Math.random()) {
				pBeg(rl,x);
			}
		}
		
		// The four rate ranges ([0,1), [1,3), [4,6), [10,20)) barely overlap, which favours a max
		// with several distinct breakpoints.
		for (int i = 0; i< 100000; i++) {
			RateLatency rl1 = new RateLatency(1*Math.random(), 1*Math.random());
			RateLatency rl2 = new RateLatency(1+2*Math.random(), 2*Math.random());
			RateLatency rl3 = new RateLatency(4+2*Math.random(), 4*Math.random());
			RateLatency rl4 = new RateLatency(10+10*Math.random(), 10*Math.random());
			RateLatency rl = RateLatency.max(RateLatency.max(rl1, rl4),RateLatency.max(rl2,rl3));
			
			List<Double> b = rl.getXbounds();
			double h = 1E-8;
			// Starts at index 1, so the first bound is skipped. At every later bound, left and
			// right difference quotients with h = 1e-8 must differ, otherwise the bound is not a
			// real change of slope and the run fails.
			for(int j = 1;j<b.size();j++) {
				double x = b.get(j);
				double dg = (rl.f(x)-rl.f(x-h))/h;
				double dh = (rl.f(x+h)-rl.f(x))/h;
				if(!diff(dg,dh)) {
					System.err.println(x+"==>   "+dg+"=="+dh);
					System.exit(1);
				}
				// Every 1000th curve, prints each bound with its two slopes as a progress trace.
				if(i%1000==0) System.out.println(j+":"+x+"==>   "+dg+"!="+dh);
			}
			
		}
		
		/********************************/
		/*       TokenBucket TEST       */
		/********************************/
		if (TB_BASE) {

			/* TB-Add */
			for (int i = 0; i< 10000; i++) {
				double capacity = 1E7*(5+5*Math.random());
				// The single-argument bucket is summed with three buckets of rate capacity/10 and
				// burst in [5000, 10000).
				ShapedTokenBucket tb1 = new ShapedTokenBucket(capacity);
				ShapedTokenBucket tb2 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				ShapedTokenBucket tb3 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				ShapedTokenBucket tb4 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				ShapedTokenBucket tba = ShapedTokenBucket.add(tb1,tb2);
				ShapedTokenBucket tbb = ShapedTokenBucket.add(tb3,tb4);
				ShapedTokenBucket tb = ShapedTokenBucket.add(tba,tbb);
				
				if(i%1000==0) System.out.println(i);
				List<Double> b = tb.getXbounds();
				// Samples from 0 to twice the last x bound plus one, in roughly 100 random steps
				// of at most h/100, so the region past every breakpoint is covered.
				double h = 1+b.get(b.size()-1)*2;
				for(double x=0;x<h;x+=(h/100.0)*Math.random()) {
					pBeg(tb,x);
				}
			}
			//shaping incoherence
			for (int i = 0; i< 10000; i++) {
				double capacity = 1E7*(5+5*Math.random());
				ShapedTokenBucket tb1 = new ShapedTokenBucket(capacity);
				ShapedTokenBucket tb2 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				ShapedTokenBucket tb3 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				ShapedTokenBucket tb4 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				// Each bucket is shaped at the line capacity before summing, to test that shaping
				// and addition stay consistent in f and fBeg.
				tb2 = ShapedTokenBucket.shape(tb2, capacity);
				tb3 = ShapedTokenBucket.shape(tb3, capacity);
				tb4 = ShapedTokenBucket.shape(tb4, capacity);
				ShapedTokenBucket tba = ShapedTokenBucket.add(tb1,tb2);
				ShapedTokenBucket tbb = ShapedTokenBucket.add(tb3,tb4);
				ShapedTokenBucket tb = ShapedTokenBucket.add(tba,tbb);
				
				if(i%1000==0) System.out.println(i);
				List<Double> b = tb.getXbounds();
				double h = 1+b.get(b.size()-1)*2;
				for(double x=0;x<h;x+=(h/100.0)*Math.random()) {
					pBeg(tb,x);
				}
			}
			//algebre incoherence
			for (int i = 0; i< 10000; i++) {
				double capacity = 1E7*(5+5*Math.random());
				ShapedTokenBucket tb1 = new ShapedTokenBucket(capacity);
				ShapedTokenBucket tb2 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				ShapedTokenBucket tb3 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				ShapedTokenBucket tb4 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
				tb2 = ShapedTokenBucket.shape(tb2, capacity);
				tb3 = ShapedTokenBucket.shape(tb3, capacity);
				tb4 = ShapedTokenBucket.shape(tb4, capacity);
				ShapedTokenBucket tba = ShapedTokenBucket.add(tb1,tb2);
				ShapedTokenBucket tbb = ShapedTokenBucket.add(tb3,tb4);
				ShapedTokenBucket t1 = ShapedTokenBucket.add(tba,tbb);
				// The same two partial sums added in the opposite order; the four-way pBeg below
				// requires both orders to match under both evaluators.
				ShapedTokenBucket t2 = ShapedTokenBucket.add(tbb,tba);
				
				if(i%1000==0) System.out.println(i);
				// The sampling range comes from tb1's bounds rather than from the sums.
				List<Double> b = tb1.getXbounds();
				double h = 1+b.get(b.size()-1)*2;
				for(double x=0;x<h;x+=(h/100.0)*Math.random()) {
					pBeg(t1,t2,x);
				}
			}
			
		
		}
		
		
		
		
		
		/*********************************/
		/*    F-1 Tests                  */
		/*********************************/
		if (F_INV) {
			if (TB_BASE){
				for (int i = 0; i< 10000; i++) {
					double capacity = 1E7*(5+5*Math.random());
					ShapedTokenBucket tb1 = new ShapedTokenBucket(capacity);
					ShapedTokenBucket tb2 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
					ShapedTokenBucket tb3 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
					ShapedTokenBucket tb4 = new ShapedTokenBucket(capacity/10, 1000*(5+5*Math.random()));
					ShapedTokenBucket tba = ShapedTokenBucket.add(tb1,tb2);
					ShapedTokenBucket tbb = ShapedTokenBucket.add(tb3,tb4);
					ShapedTokenBucket tb = ShapedTokenBucket.add(tba,tbb);
					
					if(i%1000==0) System.out.println(i);
					List<Double> b = tb.getXbounds();
					double h = 1+b.get(b.size()-1)*2;
					for(double x=0;x<h;x+=(h/100.0)*Math.random()) {
						pInv(tb,x);
					}
				}
			}

			if (RL_BASE) {
				for (int i = 0; i< 10000; i++) {
					RateLatency rl = new RateLatency(10*Math.random(), 10*Math.random());
					for(int h=0;h<2+Math.random()*32;h++) {
						RateLatency rl0 = new RateLatency(10*Math.random(), 10*Math.random());
						rl = RateLatency.max(rl, rl0);
					}
					if(i%1000==0) System.out.println(i);
					// Sampling starts at getL(0) rather than at 0.
					double min = rl.getL(0);
					for(double x=min;x<min+100+10000*Math.random();x+=0.33*Math.random()) {
						pInv(rl,x);
					}
				}
			}

		}
		
		System.out.println("Ok");
	}
	
	/**
	 * Evaluates fBeg at x and inverts the result with both invBeg flag values. The check fails
	 * only when neither inverse lands within tolerance of x, so a flat stretch where one side
	 * differs is still accepted.
	 */
	private static void pInv(Function f, double x) {
		double a = f.fBeg(x);
		double b1 = f.invBeg(a,true);
		double b2 = f.invBeg(a,false);
		if(diff(x,b1) && diff(x,b2)) {
			System.err.println(x+"==>   "+x+"!="+b1+" & "+b2);
			System.exit(1);
		}
	}


	/**
	 * Compares f and fBeg of both curves at x in all six pairs, so any disagreement between
	 * evaluators or between the two curves ends the run.
	 */
	private static void pBeg(Function f1, Function f2,double x) {
		double a = f1.f(x);
		double b = f1.fBeg(x);
		double c = f2.f(x);
		double d = f2.fBeg(x);
		if(diff(a, b)) {
			System.err.println(x+"==>   "+a+"!="+b);
			System.exit(1);
		}
		if(diff(a, c)) {
			System.err.println(x+"==>   "+a+"!="+c);
			System.exit(1);
		}
		if(diff(a, d)) {
			System.err.println(x+"==>   "+a+"!="+d);
			System.exit(1);
		}
		if(diff(b, c)) {
			System.err.println(x+"==>   "+b+"!="+c);
			System.exit(1);
		}
		if(diff(b, d)) {
			System.err.println(x+"==>   "+b+"!="+d);
			System.exit(1);
		}
		if(diff(c, d)) {
			System.err.println(x+"==>   "+c+"!="+d);
			System.exit(1);
		}
	}
	
	/**
	 * Fails when the two evaluation paths of one curve disagree at x by more than the default
	 * tolerance.
	 */
	private static void pBeg(Function f,double x) {
		double a = f.f(x);
		double b = f.fBeg(x);
		if(diff(a, b)) {
			System.err.println(x+"==>   "+a+"!="+b);
			System.exit(1);
		}
	}
	
	/**
	 * Default tolerance of 1e-6 relative to a.
	 */
	private static boolean diff(double a,double b) {
		return diff(a,b,1e-6);
	}
	
	/**
	 * Measures the difference relative to a, not b. For example, a = 100 and b = 100.00005 give
	 * 5e-7, which is within 1e-6, while b = 100.001 gives 1e-5 and counts as different. When a is
	 * zero any nonzero b counts as different, which also avoids dividing by zero.
	 */
	private static boolean diff(double a,double b, double epsilon) {
		if (a==0) {
			if (b!=0) return true;
			else return false;
		}
		if(Math.abs(a-b)/a>epsilon) return true;
		else return false;

	}
}
