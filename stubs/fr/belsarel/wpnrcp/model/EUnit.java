/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.model;

import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnrcp.element.TechElement;

/** Units, each with its factor to the base unit (seconds, bits). */
public enum EUnit {
  NONE(1), SECOND(1), MILLISECOND(1e-3), MICROSECOND(1e-6), NANOSECOND(1e-9), BYTE(8);

  private final double factor;

  EUnit(double factor) {
    this.factor = factor;
  }

  /** @return v, given in unit u, in the base unit. */
  public static double unScaleValue(double v, EUnit u) {
    return v * u.factor;
  }

  /** @return v, given in the base unit, in unit u. */
  public static double scaleValue(double v, EUnit u) {
    return v / u.factor;
  }

  /** @return the time value of the key (a number and an optional s, ms, us or ns; seconds without) in unit u. */
  public static double scaleValue(TechElement e, String key, EUnit u) {
    String value = e.getValue(key).trim();
    EUnit given = value.endsWith("ms") ? MILLISECOND : value.endsWith("us") ? MICROSECOND
        : value.endsWith("ns") ? NANOSECOND : SECOND;
    return scaleValue(unScaleValue(VRConvert.atof(value), given), u);
  }
}
