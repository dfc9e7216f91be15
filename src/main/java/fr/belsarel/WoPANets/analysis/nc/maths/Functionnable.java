/*
 * Contract for a curve that can be evaluated at x and inverted from y.
 */
package fr.belsarel.WoPANets.analysis.nc.maths;

public interface Functionnable {
    public double f(double x); // Courbe
    public double inv(double y); // Inverse
}
