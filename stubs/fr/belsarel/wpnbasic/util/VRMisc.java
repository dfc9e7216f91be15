/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnbasic.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

/** Utilities of the host. */
public class VRMisc {
  /** Orders elements by their names. */
  public static final Comparator<Object> compareNames = Comparator.comparing(Object::toString);

  public static void str2file(String text, String path) {
    try {
      Files.writeString(Paths.get(path), text);
    } catch (IOException e) {
      System.err.println("Cannot write " + path + ": " + e.getMessage());
    }
  }

  public static String collection2niceString(Collection<?> c) {
    return c.stream().map(Object::toString).collect(Collectors.joining(", ", "[", "]"));
  }
}
