/*
 * Static helpers that bound an arrival curve (ShapedTokenBucket) against a service curve
 * (RateLatency): convolution of two rate-latency curves, the largest vertical and horizontal gaps,
 * and deconvolution. The Beg variants merge both curves' breakpoints into one sorted set and
 * evaluate each curve piece by piece. The other variants walk the arrival curve's segments and can
 * return infinity when the arrival rate exceeds the service rate.
 */
package fr.belsarel.WoPANets.analysis.nc.maths;

import java.util.TreeSet;

public class Calcul {
    
    /**
     * Uses only the first term of each curve, taking the lower rate and the summed latency, so
     * (10,2) and (5,1) give (5,3).
     */
    public static RateLatency convolve(RateLatency rl1, RateLatency rl2) {
        /* A ameliorer recuperer le vectoriel */
        return new RateLatency(Math.min(rl1.getR(0), rl2.getR(0)), 
                                    rl1.getL(0)+rl2.getL(0));
    }

    /**
     * The TreeSet orders the x values and drops duplicates. The scan stops at the first x where
     * the service curve lies above the arrival curve. A NaN gap (x outside a curve's pieces) fails
     * both tests and is skipped.
     */
    public static double getMaxVerticalDeviationBeg(ShapedTokenBucket ac, RateLatency sc) {
        // voir je vais avoir besoin de tous les points de croissance de ac
        // en utilisant les x definis par les segments de sc.
        // il faut donc avoir les deux listes de x 
        
        // On les stocke dans des listes ordonnees sans doublons
        TreeSet<Double> xs = new TreeSet<Double>();
        xs.addAll(ac.getXbounds());
        xs.addAll(sc.getXbounds());

        // Pour chaque x de xs on calcule
        double res=0;
        
        for (Double x : xs ) {
            double yAC = ac.fBeg(x);
            double ySC = sc.fBeg(x);
            double dev = yAC - ySC;
            if (dev < 0) { break; }
            if (dev > res) {
                res = dev;
            }
       }
       return res;
    }

    /**
     * The arrival curve is inverted to its lowest x and the service curve to its highest, so flat
     * pieces widen the gap.
     */
    public static double getMaxHorizontalDeviationBeg(ShapedTokenBucket ac, RateLatency sc) {
        
        // On les stocke dans des listes ordonnees sans doublons
        TreeSet<Double> ys = new TreeSet<Double>();
        ys.addAll(ac.getYbounds());
        ys.addAll(sc.getYbounds());

        // Pour chaque y de ys on calcule
        double res=0;
        
        for (Double y : ys ) {
            double xAC = ac.invBeg(y, true);
            double xSC = sc.invBeg(y, false);
            double dev = xSC - xAC;
            if (dev < 0) { break; }
            if (dev > res) {
                res = dev;
            }
       }
       return res;
    }


    public static double getMaxVerticalDeviation(ShapedTokenBucket ac, RateLatency sc) {
        double res = 0;
        if (sc.isLinear()) {
            // Verification du debit 
            if (ac.isTokenBuckect()) {
                // A token bucket is judged by its first segment's rate, any other shape by its
                // last rate.
                if (ac.getSegments().get(0).getR() > sc.getR(0)) {
                    return Double.POSITIVE_INFINITY;
                }
            } else {
                if (ac.getLastR() > sc.getR(0)) {
                    return Double.POSITIVE_INFINITY;
                }
            }
            if (ac.getCapacity() == sc.getR(0)) { return 0; }
            if (Double.isInfinite(ac.getCapacity()) && !ac.getSegments().isEmpty()) {
                // Crossing of the line y = rate*x with the first segment; its height h*rate is the
                // result when h is not negative.
                double h = getXIntersect(sc.getR(0), ac.getSegments().get(0));
                if (h >= 0)  { return h*sc.getR(0); }
            }
        }
        
        res = 0;
        
        for (Segment seg : ac.getSegments()) {
            // Gap at each segment's starting point; the scan stops once the service curve rises
            // above.
            double h = seg.getY() - sc.f(seg.getX());
            if (h < 0) { break;}
            if (h > res) {
                res = h;
            }
        }

        // Also checks x = 0 and the first term's latency.
        double x0 = 0;
        double y0 = sc.f(x0);
        double yAc = ac.f(x0);
        double h = yAc - y0;
        if (h > res) { res = h; }
        
        if ( sc.getL(0) > 0 ) {
            double x1 = sc.getL(0);
            double y1 = sc.f(x1);
            yAc = ac.f(x1);
            h = yAc - y1;
            if (h > res) { res = h; }
        }
        
        return res;
    }
    
    public static double getMaxHorizontalDeviation(ShapedTokenBucket ac, RateLatency sc) {
       
        double res = 0;
    
        
        // Verification du debit 
        if (ac.isTokenBuckect()) {
            if (ac.getSegments().get(0).getR() > sc.getR(0)) {
                return Double.POSITIVE_INFINITY;
            }
            res = 0;
        } else {
            if (ac.getLastR() > sc.getR(0)) {
                return Double.POSITIVE_INFINITY;
            }
            // Without a token bucket the gap starts at sc.inv(0), the smallest latency.
            res = sc.inv(0);
        }
        
        for (Segment seg : ac.getSegments()) {
            double xSc = sc.inv(seg.getY());
            // NaN comes from a negative Y, which the service curve does not invert.
            if (Double.isNaN(xSc)) { continue; }
            double h = xSc - seg.getX();
            if( h < 0) { break; }
            if (h > res) { 
                res = h;
            }
        }
        return res;
    }

    
    /**
     * Solves c*x = R*x + (Y - R*X): c = 5 against a segment through (0,2) at rate 1 gives 2/4 =
     * 0.5; equal slopes give infinity.
     */
    public static double getXIntersect(double c, Segment segIntersection) {
        // calcul du x de l'intersection entre la droite de pente c et le segment
        double D = c - segIntersection.getR();
        if ( D == 0 ) { return Double.POSITIVE_INFINITY; }
        double N = segIntersection.getY() - segIntersection.getR() * segIntersection.getX() ;
        return N / D;
    }
    
    public static double getXIntersect_TokenBucket(Segment seg1, Segment seg2) {
        double dr = seg1.getR() - seg2.getR() ;
        if (dr == 0)  { return Double.POSITIVE_INFINITY; }
        // Each segment's Y is taken as its value at x = 0; its X is not used.
        double dy = seg2.getY() - seg1.getY();
        return dy / dr;
    }

    public static ShapedTokenBucket deconvolve(ShapedTokenBucket ac, RateLatency rt) {
        Segment seg = ac.getSegments().get(ac.getSegments().size() - 1);
        // Uses only the last segment: its intercept plus rate times the first latency, so (2,10)
        // at rate 3 with latency 4 gives 10 - 6 + 12 = 16.
        double dy = rt.getL(0) * seg.getR();
        ShapedTokenBucket res = new ShapedTokenBucket(seg.getR(), seg.getY() - seg.getR() * seg.getX() + dy);
                
        return res;
    }
    
}
