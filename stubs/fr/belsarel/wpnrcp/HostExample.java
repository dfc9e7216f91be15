/* Stand-in for the WoPANets host (stubs/): the example that plays the host's part. */
package fr.belsarel.wpnrcp;

import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.WoPANets.analysis.wrapper.LiteAFDXEngine;
import fr.belsarel.WoPANets.analysis.wrapper.NCWrapper;
import fr.belsarel.wpn.calcul.services.IWPNCalcul;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnrcp.element.TechEdge;
import fr.belsarel.wpnrcp.element.TechFlow;
import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.EStdP;
import fr.belsarel.wpnrcp.model.ERedundancyMode;
import fr.belsarel.wpnrcp.model.Key;
import fr.belsarel.wpnrcp.model.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Builds a small AFDX project, runs an analysis on it and prints its results.
 * Argument: a CalculCodes name (CALCUL_LITE by default), or "plugin" for the AFDX calculation plug-in.
 */
public class HostExample {

  public static void main(String[] args) {
    String arg = args.length > 0 ? args[0] : CalculCodes.CALCUL_LITE.name();
    Project prj = buildProject();
    List<String> errors;
    if (arg.equals("plugin")) {
      IWPNCalcul engine = new LiteAFDXEngine();
      System.out.println("Plug-in: " + engine.getName());
      engine.launchAnalysis(prj, CalculCodes.CALCUL_LITE.ordinal(), false, new NullProgressMonitor(), 0.0);
      errors = new ArrayList<>(engine.getCalculusErrors());
    } else {
      errors = new NCWrapper(prj).performStandardAnalysis(new NullProgressMonitor(), CalculCodes.valueOf(arg));
    }
    Results results = prj.getAnalysis().getResults(ERedundancyMode.MAIN);
    System.out.println("Errors: " + (errors.isEmpty() ? "none" : errors));
    System.out.println("Delays (us):");
    new TreeMap<>(results.getDelayDetailled()).forEach((flow, delays) -> new TreeMap<>(delays)
        .forEach((target, delay) -> System.out.printf("  %s -> %s: %.0f%n", flow, target, delay)));
    System.out.println("Backlogs (bytes):");
    new TreeMap<>(results.getQueue()).forEach((node, ports) -> new TreeMap<>(ports)
        .forEach((port, backlog) -> System.out.printf("  %s port %d: %.0f%n", node, port, backlog)));
    System.out.println("Link loads (source->target, target->source):");
    new TreeMap<>(results.getLinkLoad()).forEach((edge, load) -> System.out.printf("  %s: %.4f, %.4f%n", edge,
        load.getFirst(), load.getSecond()));
    if (results.getLossRate() != null) {
      System.out.printf("Loss rate: %s %% (backlog risk: %s)%n", results.getLossRate()[0], results.getLossRate()[1]);
    }
    if (results.getContention() != null) {
      System.out.println("Contention: " + results.getContention());
    }
  }

  /** @return two switches, five end systems and four flows of two priorities */
  static Project buildProject() {
    Project prj = new Project("AFDX", "HIGH", "LOW");
    TechNode sw1 = node(prj, "SW1", true);
    TechNode sw2 = node(prj, "SW2", true);
    TechNode[] es = new TechNode[5];
    for (int i = 0; i < es.length; i++) {
      es[i] = node(prj, "ES" + (i + 1), false);
      TechNode sw = i < 3 ? sw1 : sw2;
      prj.getNetwork().addEdge(new TechEdge(es[i] + "-" + sw, es[i], "1", sw, String.valueOf(i + 1)));
    }
    prj.getNetwork().addEdge(new TechEdge("SW1-SW2", sw1, "8", sw2, "8"));
    flow(prj, "VL1", "HIGH", "2ms", "500", es[0], es[3]);
    flow(prj, "VL2", "LOW", "4ms", "1000", es[1], es[3], es[4]);
    flow(prj, "VL3", "LOW", "8ms", "1500", es[2], es[0]);
    flow(prj, "VL4", "HIGH", "2ms", "300", es[4], es[1]);
    return prj;
  }

  private static TechNode node(Project prj, String name, boolean isSwitch) {
    TechNode node = new TechNode(prj, name, name, isSwitch);
    node.setValue(EStdP.TRANS_CAPACITY, "100M");
    if (isSwitch) {
      node.setValue("NODE_SW_TECH", "STORE_AND_FORWARD");
      node.setValue("NODE_SERVICE_POLICY", "STATIC_PRIORITY");
      node.setValue("NODE_TECH_LATENCY", "16us");
    }
    return prj.getNetwork().addNode(node);
  }

  private static void flow(Project prj, String name, String priority, String period, String payload, TechNode source,
      TechNode... targets) {
    TechFlow flow = new TechFlow(name, source, targets);
    flow.setValue(Key.FLOW_PRIORITY, priority);
    flow.setValue(Key.FLOW_PERIOD, period);
    flow.setValue(Key.FLOW_DEADLINE, period);
    flow.setValue(Key.FLOW_PAY_LOAD_SIZE_MAX, payload);
    flow.setValue("FLOW_JITTER_TOLERANCE", "500us");
    prj.getNetwork().addFlow(flow);
  }
}
