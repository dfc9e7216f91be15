/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.vr;

import java.io.File;

/** Files of the host. */
public class VRFile {
  /** @return the system temp folder, ending with a separator. */
  public static String getWPNTempFolder() {
    String tmp = System.getProperty("java.io.tmpdir");
    return tmp.endsWith(File.separator) ? tmp : tmp + File.separator;
  }
}
