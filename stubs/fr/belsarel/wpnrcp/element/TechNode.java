/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.element;

import fr.belsarel.wpnrcp.model.Project;

/** An end system or a switch. */
public class TechNode extends TechElement {
  private final Project project;
  private final String id;
  private final boolean isSwitch;

  public TechNode(Project project, String id, String name, boolean isSwitch) {
    super(name);
    this.project = project;
    this.id = id;
    this.isSwitch = isSwitch;
  }

  public String getId() {
    return id;
  }

  public boolean isSwitch() {
    return isSwitch;
  }

  public boolean isEndSystem() {
    return !isSwitch;
  }

  public Project getProject() {
    return project;
  }
}
