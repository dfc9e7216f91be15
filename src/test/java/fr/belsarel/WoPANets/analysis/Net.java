package fr.belsarel.WoPANets.analysis;

import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.WoPANets.analysis.wrapper.NCWrapper;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnrcp.element.TechEdge;
import fr.belsarel.wpnrcp.element.TechFlow;
import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.EStdP;
import fr.belsarel.wpnrcp.model.ERedundancyMode;
import fr.belsarel.wpnrcp.model.Key;
import fr.belsarel.wpnrcp.model.Project;

import java.util.HashMap;
import java.util.List;

/** Builds AFDX projects with the host stand-in: 100 Mb/s everywhere, 16 us switch latency. */
class Net {
  final Project prj;
  NCWrapper wrapper;
  /**
   * Next port number per node, counted from 1 in the order its links are made.
   */
  private final HashMap<TechNode, Integer> ports = new HashMap<>();

  /**
   * The priorities as given to the project; oneSwitch passes CDT, HIGH, LOW.
   */
  Net(String... priorities) {
    prj = new Project("AFDX", priorities);
  }

  /** A switch: its service policy and its switching technique. */
  TechNode sw(String name, String policy, String technique) {
    TechNode node = es(name, true);
    node.setValue("NODE_SERVICE_POLICY", policy);
    node.setValue("NODE_SW_TECH", technique);
    node.setValue("NODE_TECH_LATENCY", "16us");
    return node;
  }

  TechNode es(String name) {
    return es(name, false);
  }

  private TechNode es(String name, boolean isSwitch) {
    TechNode node = new TechNode(prj, name, name, isSwitch);
    node.setValue(EStdP.TRANS_CAPACITY, "100M");
    return prj.getNetwork().addNode(node);
  }

  TechEdge link(TechNode a, TechNode b) {
    // Each end takes its node's next port, so SW in oneSwitch has ports 1, 2 and 3 and the edge is
    // named like ES1-SW.
    return prj.getNetwork().addEdge(new TechEdge(a + "-" + b, a, String.valueOf(ports.merge(a, 1, Integer::sum)), b,
        String.valueOf(ports.merge(b, 1, Integer::sum))));
  }

  /** A flow: its priority, its period and deadline, its payload in bytes. */
  TechFlow flow(String name, String priority, String period, int payload, TechNode source, TechNode... targets) {
    TechFlow flow = new TechFlow(name, source, targets);
    flow.setValue(Key.FLOW_PRIORITY, priority);
    flow.setValue(Key.FLOW_PERIOD, period);
    // The deadline is always set to the period.
    flow.setValue(Key.FLOW_DEADLINE, period);
    flow.setValue(Key.FLOW_PAY_LOAD_SIZE_MAX, String.valueOf(payload));
    return prj.getNetwork().addFlow(flow);
  }

  /** Runs the standard analysis and returns its errors. */
  List<String> run(CalculCodes code) {
    // Each run makes a new wrapper, so earlier NC objects are not reused.
    wrapper = new NCWrapper(prj);
    return wrapper.performStandardAnalysis(null, code);
  }

  Results results() {
    return prj.getAnalysis().getResults(ERedundancyMode.MAIN);
  }

  /** @return the delay of the flow to the target, in microseconds */
  double delay(String flow, String target) {
    // Throws when the flow has no delay stored, for example after a failed run.
    return results().getDelayDetailled().get(flow).get(target);
  }

  /** ES1 and ES2 send A (500 B every 1 ms) and B (1000 B every 2 ms) through SW to ES3. */
  static Net oneSwitch(String policy, String prioA, String prioB) {
    Net net = new Net("CDT", "HIGH", "LOW");
    // SW is added first, so it is node 0; A and B are enabled flows 0 and 1, as the tests use
    // them.
    TechNode sw = net.sw("SW", policy, "STORE_AND_FORWARD");
    TechNode es1 = net.es("ES1"), es2 = net.es("ES2"), es3 = net.es("ES3");
    net.link(es1, sw);
    net.link(es2, sw);
    net.link(sw, es3);
    net.flow("A", prioA, "1ms", 500, es1, es3);
    net.flow("B", prioB, "2ms", 1000, es2, es3);
    return net;
  }
}
