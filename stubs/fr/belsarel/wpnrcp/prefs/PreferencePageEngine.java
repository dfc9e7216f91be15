/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.prefs;

/** The engine preferences. */
public class PreferencePageEngine {
  private static boolean simplifyAC = false;

  public static boolean getSimplifyAC() {
    return simplifyAC;
  }
}
