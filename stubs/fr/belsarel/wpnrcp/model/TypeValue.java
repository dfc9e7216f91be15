/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.model;

import fr.belsarel.wpnbasic.util.VRConvert;

import java.math.BigDecimal;

/** Conversions of typed values. */
public class TypeValue {
  /** @return a compact capacity ("100M", "1G", "10k") as plain bits/s ("100000000"). */
  public static String capacityCompact2Value(String compact) {
    String value = compact.trim();
    if (value.isEmpty()) {
      return "";
    }
    int multiplier = value.endsWith("k") ? 3 : value.endsWith("M") ? 6 : value.endsWith("G") ? 9 : 0;
    return BigDecimal.valueOf(VRConvert.atof(value)).scaleByPowerOfTen(multiplier).stripTrailingZeros()
        .toPlainString();
  }
}
