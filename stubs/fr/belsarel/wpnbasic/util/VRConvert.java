/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnbasic.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conversions of the host. */
public class VRConvert {
  private static final Pattern NUMBER = Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
  private static final Pattern INTEGER = Pattern.compile("^\\s*[-+]?\\d+");

  /** @return the number that the string starts with, 0 when none. */
  public static double atof(String s) {
    Matcher m = NUMBER.matcher(s);
    return m.find() ? Double.parseDouble(m.group().trim()) : 0;
  }

  /** @return the whole number that the string starts with, 0 when none. */
  public static int atoi(String s) {
    Matcher m = INTEGER.matcher(s);
    return m.find() ? Integer.parseInt(m.group().trim()) : 0;
  }

  public static double ceil(double v) {
    return Math.ceil(v);
  }

  public static String formatDuration(float seconds) {
    long s = (long) seconds;
    return String.format("%dh%02dm%02ds", s / 3600, (s / 60) % 60, s % 60);
  }
}
