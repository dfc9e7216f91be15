/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.model;

import fr.belsarel.wpnbasic.util.VRConvert;

/** Reads priority names as numbers: lower is more urgent. */
public class PrioUtil {
  private final Project prj;

  public PrioUtil(Project prj) {
    this.prj = prj;
  }

  public int str2Int(String priority) {
    int index = prj.getPriorities().indexOf(priority);
    return index >= 0 ? index : VRConvert.atoi(priority);
  }
}
