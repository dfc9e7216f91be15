/*
 * Models one straight piece of a piecewise linear curve. The piece is either finite between
 * (x0,y0) and (x1,y1), or a half-line from (x0,y0) at rate r, with x1 and y1 set to positive
 * infinity. The rate and the intercept (getB) give the line y = r*x + b, which f evaluates and
 * xIntersect solves against a second piece; NaN marks an x outside a piece.
 */
package fr.belsarel.WoPANets.analysis.nc.maths;

public class Beg {
    // Begs are of 2 kinds :
    //     - finites begs defined by 2 points (x0,y0) x1,y1)
    //     - inifinites begs defined by 1 point (x0,y0) and a rate
    // => we have 5 parameters : (x0,y0,x1,y1,r) where r is the rate.
     
    private double x0;
    public double getX0(){ return x0;}
    
    private double y0;
    public double getY0(){ return y0; }

    private double x1;
    public double getX1(){return x1;}

    private double y1;
    public double getY1(){ return y1;}

    private double r;
    public double getR(){ return r;}
    
    /**
     * Intercept at x = 0 of the piece's line: from (2,1) at rate 3 it is 1 - 6 = -5.
     */
    public double getB(){ return y0 - r* x0;}
    
    public boolean isFinite() { return Double.isFinite(x1);}
    
    public Beg(double _x0, double _y0, double _x1, double _y1) {
        x0 = _x0;
        y0 = _y0;
        x1 = _x1;
        y1 = _y1;
        
        // Equal x0 and x1 give an infinite rate, or NaN when both points coincide.
        r =(_y1-_y0)/(_x1-_x0);
    }


    public Beg(double _x0, double _y0, double _r) {
        x0 = _x0;
        y0 = _y0;
        x1 = Double.POSITIVE_INFINITY;
        y1 = Double.POSITIVE_INFINITY;
        r = _r;
    }
    
    @Override
    public String toString() {
        if (isFinite()) {
            return String.format("[(%f;%f),(%f;%f)] %f", x0, y0, x1, y1, r);
        } else {
            return String.format("[(%f;%f),\u221e[ %f",x0,y0,r);
        }
    }
    
    /**
     * Closed range; for a half-line x1 is infinite, so any x >= x0 matches.
     */
    public boolean isXInside(double x) {
        if (x0 <= x && x <= x1) { return true; }
        return false;
    }

    public boolean isYInside(double y) {
        if (y0 <= y && y <= y1) { return true; }
        return false;
    }

    /**
     * Pieces with equal rate meet only when they share a line; then the first endpoint of one
     * piece that lies in the other is returned. Otherwise x = (b_b - b_a)/(r_a - r_b): rates 2 and
     * 1 with intercepts 0 and 3 give x = 3, kept only if both pieces hold it.
     */
    public static double xIntersect(Beg a, Beg b) {
        double ra = a.getR();
        double rb = b.getR();
        if ( ra == rb ) { 
            if ( a.getB() != b.getB()) { return Double.NaN; }
            if ( b.isXInside(a.getX0())) { return a.getX0(); }
            if ( b.isXInside(a.getX1())) { return a.getX1(); }
            if ( a.isXInside(b.getX0())) { return b.getX0(); }
            if ( a.isXInside(b.getX1())) { return b.getX1(); }
            return Double.NaN;
        }
        double ba = a.getB();
        double bb = b.getB();
        // ya = ra*x + ba
        // yb = rb*x + bb
        double x = (bb - ba) / (ra -rb);
        if (a.isXInside(x) && b.isXInside(x)) { return x; } 
        return Double.NaN;        
    }
    
    public double f(double x) {
        if (isXInside(x)) {
            return x*r + getB();
        }
        return Double.NaN;
    }
}
