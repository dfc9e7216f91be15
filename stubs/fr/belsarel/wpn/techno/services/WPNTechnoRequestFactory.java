/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpn.techno.services;

import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.EUnit;

/** What the technologies of the host tell about their units and names. */
public class WPNTechnoRequestFactory {
  private static final WPNTechnoRequestFactory INSTANCE = new WPNTechnoRequestFactory();

  public static WPNTechnoRequestFactory getInstance() {
    return INSTANCE;
  }

  public EUnit getDelaysUnit(String techno) {
    return EUnit.MICROSECOND;
  }

  public EUnit getBacklogsUnit(String techno) {
    return EUnit.BYTE;
  }

  /** @return null: no technology here names its NC nodes its own way. */
  public String getNCNodeName(String techno, TechNode node, String symbol, int port) {
    return null;
  }
}
