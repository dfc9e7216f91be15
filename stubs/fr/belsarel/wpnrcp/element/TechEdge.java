/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.element;

/** A full-duplex link between a port of a node and a port of another. */
public class TechEdge extends TechElement {
  private final TechNode source;
  private final String sourcePort;
  private final TechNode target;
  private final String targetPort;

  public TechEdge(String name, TechNode source, String sourcePort, TechNode target, String targetPort) {
    super(name);
    this.source = source;
    this.sourcePort = sourcePort;
    this.target = target;
    this.targetPort = targetPort;
  }

  public TechNode getSource() {
    return source;
  }

  public TechNode getTarget() {
    return target;
  }

  public String getSourcePort() {
    return sourcePort;
  }

  public String getTargetPort() {
    return targetPort;
  }
}
