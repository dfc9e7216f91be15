/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.model;

/** Standard properties of the project's elements. */
public enum EStdP {
  TRANS_CAPACITY, FLOW_VLID, FLOW_COMPUTE_ID
}
