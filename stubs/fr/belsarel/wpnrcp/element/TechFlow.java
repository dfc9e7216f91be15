/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.element;

import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnrcp.model.ERedundancyMode;
import fr.belsarel.wpnrcp.model.Key;
import fr.belsarel.wpnrcp.model.Project;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** A flow (virtual link) from one end system to one or more end systems. */
public class TechFlow extends TechElement {
  private final TechNode source;
  private final List<TechNode> targets;

  public TechFlow(String name, TechNode source, TechNode... targets) {
    super(name);
    this.source = source;
    this.targets = Arrays.asList(targets);
  }

  public TechNode getSource() {
    return source;
  }

  public List<TechNode> getTargets() {
    return targets;
  }

  /** @return the largest frame, in bytes. */
  public double getMaximumFrameSize() {
    return VRConvert.atof(getValue(Key.FLOW_PAY_LOAD_SIZE_MAX));
  }

  /** @return the smallest frame, in bytes (the largest when not set). */
  public double getMinimumFrameSize() {
    String min = getValue("FLOW_PAY_LOAD_SIZE_MIN");
    return min.isEmpty() ? getMaximumFrameSize() : VRConvert.atof(min);
  }

  /**
   * Routes the flow: the edges from the source to the target, fewest hops first found (breadth-first over the
   * project's edges in their order). Both modes take the same path.
   */
  public ArrayList<TechEdge> getEdgePathToTarget(TechNode target, ERedundancyMode mode, Project prj) {
    HashMap<TechNode, TechEdge> reachedBy = new HashMap<>();
    ArrayDeque<TechNode> queue = new ArrayDeque<>();
    reachedBy.put(source, null);
    queue.add(source);
    while (!queue.isEmpty() && !reachedBy.containsKey(target)) {
      TechNode node = queue.poll();
      for (TechEdge edge : prj.getNetwork().getEdges()) {
        TechNode next = edge.getSource() == node ? edge.getTarget() : edge.getTarget() == node ? edge.getSource() : null;
        if (next != null && !reachedBy.containsKey(next)) {
          reachedBy.put(next, edge);
          queue.add(next);
        }
      }
    }
    ArrayList<TechEdge> path = new ArrayList<>();
    for (TechNode node = target; reachedBy.get(node) != null;) {
      TechEdge edge = reachedBy.get(node);
      path.add(0, edge);
      node = edge.getSource() == node ? edge.getTarget() : edge.getSource();
    }
    return path;
  }
}
