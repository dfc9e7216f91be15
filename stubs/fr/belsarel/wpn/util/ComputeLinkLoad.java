/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpn.util;

import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.wpnbasic.util.Pair;
import fr.belsarel.wpnrcp.element.TechEdge;
import fr.belsarel.wpnrcp.element.TechFlow;
import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.ERedundancyMode;
import fr.belsarel.wpnrcp.model.Project;

import java.util.HashMap;
import java.util.HashSet;

/** Computes the load of each link, per direction, as a fraction of the sending node's capacity. */
public class ComputeLinkLoad {
  private final Project prj;

  public ComputeLinkLoad(Project prj) {
    this.prj = prj;
  }

  /** @return for each edge name, the load source->target and the load target->source. */
  public HashMap<String, Pair<Double>> doCompute(boolean backup) {
    HashMap<TechEdge, double[]> rates = new HashMap<>();
    for (TechEdge edge : prj.getNetwork().getEdges()) {
      rates.put(edge, new double[2]);
    }
    ERedundancyMode mode = backup ? ERedundancyMode.BACKUP : ERedundancyMode.MAIN;
    for (TechFlow flow : prj.getNetwork().getEnabledFlows()) {
      double rate = 8 * flow.getMaximumFrameSize() / NCUtil.getPeriod(flow);
      HashSet<String> counted = new HashSet<>();
      for (TechNode target : flow.getTargets()) {
        TechNode node = flow.getSource();
        for (TechEdge edge : flow.getEdgePathToTarget(target, mode, prj)) {
          int direction = edge.getSource() == node ? 0 : 1;
          if (counted.add(edge.getName() + direction)) {
            rates.get(edge)[direction] += rate;
          }
          node = direction == 0 ? edge.getTarget() : edge.getSource();
        }
      }
    }
    HashMap<String, Pair<Double>> loads = new HashMap<>();
    rates.forEach((edge, r) -> loads.put(edge.getName(), new Pair<>(r[0] / NCUtil.getTransmissionCapacity(edge.getSource()),
        r[1] / NCUtil.getTransmissionCapacity(edge.getTarget()))));
    return loads;
  }
}
