/*
 * Plain rate and latency pair that RateLatency.max sorts while merging terms.
 */
package fr.belsarel.WoPANets.analysis.nc.maths;

class RL {
    double r;
    double l;
    
    public RL(double r, double l) {
        this.r = r;
        this.l = l;
    }
}
