/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.model;

/** Keys of the values of the project's elements. */
public enum Key {
  FLOW_PRIORITY, FLOW_PERIOD, FLOW_DEADLINE, FLOW_PAY_LOAD_SIZE_MAX, NODE_PORT_NUMBER, NODE_SUB_VL_MULT
}
