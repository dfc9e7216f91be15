/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpn.calcul.services;

/** How the host binds a calculation option. */
public enum EWoPANetBinding {
  FASTEST
}
