/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.model;

/** The network that an analysis is made on. */
public enum ERedundancyMode {
  MAIN, BACKUP
}
