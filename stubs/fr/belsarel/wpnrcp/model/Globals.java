/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.model;

/** State of the host's optimiser. */
public class Globals {
  private static boolean optimSpecialContingency = false;
  private static double optimOjectiveBest = Double.NaN;

  public static boolean isOptimSpecialContingency() {
    return optimSpecialContingency;
  }

  public static double getOptimOjectiveBest() {
    return optimOjectiveBest;
  }

  public static void setOptim(boolean specialContingency, double objectiveBest) {
    optimSpecialContingency = specialContingency;
    optimOjectiveBest = objectiveBest;
  }
}
