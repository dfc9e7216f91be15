/*
 * Curve equal to the maximum of one or more rate-latency terms r(x - l), kept in parallel arrays r
 * and l of equal length; a single term with zero latency is linear. f and inv work on the arrays
 * directly. getBegs rebuilds the upper envelope as Begs on each call so Function's piecewise
 * methods can use it. The static helpers max, shift and subTB return new curves and leave their
 * inputs' arrays unchanged.
 */
package fr.belsarel.WoPANets.analysis.nc.maths;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RateLatency extends Function {
   
    private double[] r = new double[1];
    public int length() { return r.length; }

    public boolean isSimple() { 
        if (r.length == 1) { return true;}
        return false;
    }

    /**
     * Intercept of term i: r(x - l) at x = 0, so r = 2 and l = 3 give -6.
     */
    public double getB(int i) { return (- r[i] * l[i]); } 
    
    public double getR(int i) { return r[i]; } 
    
    private double[] l = new double[1];
    public double getL(int i) { return l[i]; } 
    
    /**
     * Element-wise copy, so later edits to this curve do not reach other.
     */
    RateLatency(RateLatency other) {
        r = new double[other.length()];
        l = new double[other.length()];
        for (int i= 0; i < other.length(); i++) {
            r[i] = other.r[i];
            l[i] = other.l[i];
        }
    }
    
    private RateLatency() {
    }

    public RateLatency(double _r, double _l) {
        r[0] = _r;
        l[0] = _l;
    }

    public RateLatency(double _r) {
        r[0] = _r;
        l[0] = 0;
    }
    
    public boolean isLinear() {
        if (isSimple() && l[0] == 0) {
            return true;
        } else {
            return false;
        } 
    }

    public boolean rateLatency() {
        if (isSimple() && l[0] != 0) {
            return true;
        } else {
            return false;
        } 
    }
    
    // Methode utilisee dans un contexte sans Beg
    @Override
    public double f(double x) {
        // Largest r(x - l) over terms with x > l, else 0: terms (2,1) and (5,3) at x = 4 give
        // max(6, 5) = 6.
        double res = 0;
        for (int i=0; i < length(); i++) {
            if (x > l[i]) {
                double f = (x - l[i]) * r[i];
                if (f > res) { res = f; }
            }
        }
        return res;
    }

    // Methode utilisee dans un contexte sans Beg
    @Override
    public double inv(double y) {
        // Smallest l + y/r over terms, so y = 0 gives the least latency: at y = 6, terms (2,1) and
        // (5,3) give min(4, 4.2) = 4.
        if (y < 0) { return Double.NaN; }
        double res=Double.POSITIVE_INFINITY;
        for (int i=0; i < length(); i++) {
            double f =  l[i] + (y / r[i]);
            if (f < res) { res = f; }
        } 
        return res;
    }
    
    
    @Override
    public String toString() {
        if(isLinear()) {
            return "Linear(" + r[0] + ")";
        }else if (isSimple()) {
            return "RateLatency(" + r[0] + "," + l[0] + ")";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Max(");
            for (int i=0; i < length(); i++) {
                if (i > 0) { sb.append(","); }
                sb.append("RateLatency(" + r[i] + "," + l[i] + ")");
            }
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Concatenates both term lists, keeping duplicates, and sorts them by latency, then by rate.
     */
    public static RateLatency max(RateLatency rl1, RateLatency rl2) {
        
        ArrayList<RL> rls = new ArrayList<RL>();
        for (int i=0; i < rl1.length(); i++) {
            rls.add(new RL(rl1.r[i], rl1.l[i]));
        }
        for (int i=0; i < rl2.length(); i++) {
            rls.add(new RL(rl2.r[i], rl2.l[i]));
        }
        RateLatency rl = new RateLatency();
        rl.r = new double[rls.size()];
        rl.l = new double[rls.size()];
        rls.sort(new Comparator<RL>() {
            @Override
            public int compare(RL o1, RL o2) {
                if ( o1.l == o2.l) {
                    // signum turns the difference into -1, 0 or 1 before the cast, so small gaps
                    // are not truncated to 0.
                    return (int) Math.signum(o1.r - o2.r);
                }
                return (int) Math.signum(o1.l - o2.l);
            }
        });
        for (int i=0; i < rls.size(); i++) {
            rl.r[i] = rls.get(i).r;
            rl.l[i] = rls.get(i).l;
        }
        return rl;
    }

    public static RateLatency shift(RateLatency rlin, double d) {
        RateLatency rlout = new RateLatency(rlin);
        for (int i=0; i < rlout.length(); i++) {
            // Latency drops by d/r and is floored at 0: l = 5, r = 2, d = 4 gives 3.
            double l = rlout.l[i] - (d/rlout.r[i]);
            if (l < 0) { l = 0;}
            rlout.l[i] = l;
        }
        return rlout;
    }

    public static RateLatency subTB(RateLatency rlin, double rate, double burst) {
        RateLatency rlout = new RateLatency(rlin);
        for (int i=0; i < rlout.length(); i++) {
            // Cree le Beg qui representer la partie du NC modifiee par le retard
            Beg bRL = new Beg(rlout.getL(i), 0, rlout.getR(i)); 
            // Idem pour le token bucket
            Beg bTB = new Beg( 0, burst, rate);
            
            // On recherce le XIntersect.
            double x = Beg.xIntersect(bTB, bRL);
            // Term (10,2) against rate 2 and burst 8: 10x - 20 = 2x + 8 gives x = 3.5, so the term
            // becomes (8, 3.5).
            if (Double.isFinite(x)) {
                // Alors l'intersection a eu lieu sur une droite infinie
                rlout.l[i] = x;
                // Et correspond a la nouvelle latence.
                
                // On souhaite maintenant le nouveau debit
                // Comme pas de verif sur le debit qui a ete faite auparavant
                // c'est un debit positif qui doit etre trouve.
                rlout.r[i] = rlout.r[i] - rate;
                if (rlout.r[i] < 0) {
                    System.err.println("Suppose a traffic overflow !!!");
                    rlout.r[i] = 0;
                }
            } else { 
                // NaN comes from parallel lines or from a crossing before either start; the term
                // is then kept unchanged.
                System.err.println("Not possible in theory !!!");
            }
        }
        return rlout;
    }

    @Override
    public List<Beg> getBegs() {
        ArrayList<Beg> res = new ArrayList<Beg>();
        // The envelope is rebuilt from scratch on every call, starting at the last term.
        computeSegments(res, r.length-1);
       return res;
    }
    
    /**
     * Builds in res the envelope of terms 0..i. Term 0 gives one half-line from the origin when
     * linear; otherwise it gives a flat piece on [0, l] and a half-line from (l, 0). Each later
     * term is merged as a half-line into the envelope of the earlier ones.
     */
    private void computeSegments(ArrayList<Beg> res, int i) {
        if(i==0) {
            if (isLinear()) {
                res.add(new Beg(0,0, r[i]));
            } else {
                res.add(new Beg(0,0,l[i],0));
                res.add(new Beg(l[i], 0, r[i]));
            }
            return;
        } 
        // Recursif
        computeSegments(res, i-1);

        Beg next = new Beg(l[i], 0, r[i]);
        ArrayList<Beg> res2 = new ArrayList<Beg>();
        // The first piece is copied without an intersection test.
        res2.add(res.get(0));
        int k=1;
        while(k < res.size()) {
            Beg begK = res.get(k);
            // calcul de la nouvelle intersection (ou l'anger est plus faible)
            double x =  Beg.xIntersect(next, begK);
            if (Double.isNaN(x)) {
                res2.add(begK);
                k++;
                continue;
            }
            
            // The crossed piece is cut at x, and the new term continues from the crossing point.
            double y = begK.f(x);
            // Ajout de la nouvelle intersection avec le segment temporaire
            res2.add(new Beg(begK.getX0(),begK.getY0(), x, y));

            // Le next = begK a partir de l'intersection.
            next = new Beg(x, y, next.getR());          
            k++;
            break;
        }
        if(k < res.size()) {
            if (res2.get(res2.size()-1).isFinite()) {
                // Looks for a later piece that the new term crosses again, then adds the new
                // term's chord up to there and the rest of that piece. Pieces passed over without
                // a crossing are dropped, and with no crossing the new term ends the envelope.
                boolean cordAdded = false;
                // Tant que le beg n'est pas le 2eme inf on continu.
                while(k<res.size()) {
                    Beg begK = res.get(k);
                    // calcul de la nouvelle intersection (ou l'anger est moins fort)    
                    double x =  Beg.xIntersect(next, begK);
                    if (Double.isNaN(x)) {
                        k++;
                        continue;
                    }
            
                    double y = begK.f(x);
                    // On ajoute ce morceau de segment.
                    res2.add(new Beg(next.getX0(), next.getY0(), x, y));
                    if (begK.isFinite()) { 
                        res2.add(new Beg(x, y, begK.getX1(), begK.getY1()));
                    } else {
                        res2.add(new Beg(x, y,  begK.getR()));
                    }                                        
                    k++;
                    cordAdded=true;
                    break;
                }
                if (!cordAdded) { res2.add(next); }
            }
        } else {
            // All earlier pieces were used. The new term is appended only after a finite piece, so
            // an envelope ending in an uncrossed half-line stays as it was.
            if (res2.get(res2.size()-1).isFinite()) {
                res2.add(next);
            }
        }
        // The rest of the earlier envelope after the second crossing is copied unchanged.
        if(k<res.size() && res2.get(res2.size()-1).isFinite()) {
            // Tout est on-bord on ajoute tout.
            while (k<res.size()) {
                Beg begK = res.get(k);
                res2.add(begK);
                k++;
            }
        }     
        // res2 remplace res.
        res.clear();
        // Refills the caller's list in place, so the recursion passes its result upward.
        res.addAll(res2);
    }

}
