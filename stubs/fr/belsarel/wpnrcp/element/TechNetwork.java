/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.element;

import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnrcp.model.EStdP;
import fr.belsarel.wpnrcp.model.TypeValue;

import java.util.ArrayList;
import java.util.List;

/** The nodes, links and flows of a project. */
public class TechNetwork {
  private final List<TechNode> nodes = new ArrayList<>();
  private final List<TechEdge> edges = new ArrayList<>();
  private final List<TechFlow> flows = new ArrayList<>();

  public TechNode addNode(TechNode node) {
    nodes.add(node);
    return node;
  }

  public TechEdge addEdge(TechEdge edge) {
    edges.add(edge);
    return edge;
  }

  public TechFlow addFlow(TechFlow flow) {
    flows.add(flow);
    return flow;
  }

  public List<TechNode> getNodes() {
    return nodes;
  }

  public List<TechEdge> getEdges() {
    return edges;
  }

  public List<TechFlow> getEnabledFlows() {
    return flows;
  }

  /** @return the smallest transmission capacity of the nodes, in bit/s. */
  public double getWorstCapacity() {
    double worst = Double.POSITIVE_INFINITY;
    for (TechNode node : nodes) {
      worst = Math.min(worst, VRConvert.atof(TypeValue.capacityCompact2Value(node.getValue(EStdP.TRANS_CAPACITY))));
    }
    return worst;
  }
}
