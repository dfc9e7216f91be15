/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.element;

import java.util.HashMap;

/** An element of the project (node, edge or flow) holding string values by key. */
public class TechElement {
  private final String name;
  private final HashMap<String, String> values = new HashMap<>();

  public TechElement(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** @return the value of the key, "" when it was never set. */
  public String getValue(Object key) {
    return values.getOrDefault(key.toString(), "");
  }

  public void setValue(Object key, String value) {
    values.put(key.toString(), value);
  }

  @Override
  public String toString() {
    return name;
  }
}
