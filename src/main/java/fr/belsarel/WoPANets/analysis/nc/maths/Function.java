/*
 * Abstract piecewise curve. Subclasses supply the list of Begs plus direct evaluation and
 * inversion, and the methods here search, evaluate and invert that list. Each method calls getBegs
 * afresh, and the first matching piece in list order wins.
 */
package fr.belsarel.WoPANets.analysis.nc.maths;

import java.util.ArrayList;
import java.util.List;

public abstract class Function implements Functionnable {

    public abstract List<Beg> getBegs();
    @Override
    public abstract double f(double x);
    @Override
    public abstract double inv(double y);
    
    /**
     * Closed ranges, so a shared endpoint belongs to the earlier piece; null when no piece holds
     * x.
     */
    public Beg getBegForX(double x) {
        for (Beg beg : getBegs()) {
            if (beg.isXInside(x)) { return beg; }
        }
        return null;
    }

    public Beg getBegForY(double y) {
        for (Beg beg : getBegs()) {
            if (beg.isYInside(y)) { return beg; }
        }
        return null;
    }
    
    /**
     * Start points only; a half-line's infinite end is never listed.
     */
    public List<Double> getXbounds() {
        ArrayList<Double> res =  new ArrayList<Double>();
        for (Beg begs : getBegs()) {
            res.add(begs.getX0());
        }
        return res;
    }

    public List<Double> getYbounds() {
        ArrayList<Double> res =  new ArrayList<Double>();
        for (Beg begs : getBegs()) {
            res.add(begs.getY0());
        }
        return res;
    }

    public double fBeg(double x) {
        for (Beg b : getBegs()) {
            if (b.isXInside(x)) {
                return x*b.getR() + b.getB();
            }
        }
        return Double.NaN;
    }

    // En sortie, Double.NaN lorsque X non defini.
    // En entree ajout du parametre inf (true) si le x inferieur doit etre pris.
    public double invBeg(double y, boolean inf) {
        for (Beg b : getBegs()) {
            if (b.isYInside(y)) {
                // A flat piece maps every x in it to y, so inf picks its start; otherwise its end
                // is returned, which is infinite for a half-line.
                if (b.getR() == 0) {
                    if (inf) { return b.getX0(); }
                    return b.getX1();
                }
                return ( (y - b.getB()) / b.getR() );
            }
        }
        return Double.NaN;
    }
}
