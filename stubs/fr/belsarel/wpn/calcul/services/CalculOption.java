/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpn.calcul.services;

/** An option of a calculation plug-in. */
public class CalculOption {
  private final String id;
  private final String label;
  private final int index;
  private final EWoPANetBinding binding;
  private final boolean automatic;

  public CalculOption(String id, String label, int index, EWoPANetBinding binding, boolean automatic) {
    this.id = id;
    this.label = label;
    this.index = index;
    this.binding = binding;
    this.automatic = automatic;
  }
}
