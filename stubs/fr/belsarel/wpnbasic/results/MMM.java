/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnbasic.results;

import java.util.List;

/** Minimum, mean and maximum of a list of values. */
public class MMM {
  private double min = 0;
  private double mean = 0;
  private double max = 0;

  public MMM(List<Double> values) {
    if (!values.isEmpty()) {
      min = values.stream().mapToDouble(Double::doubleValue).min().getAsDouble();
      max = values.stream().mapToDouble(Double::doubleValue).max().getAsDouble();
      mean = values.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
    }
  }

  @Override
  public String toString() {
    return String.format("min %.3f, mean %.3f, max %.3f", min, mean, max);
  }
}
