/*
 * Checks that the wrapper turns a two-switch AFDX project into NC nodes and ports, and gives the
 * expected node path for a HIGH flow and a CDT flow. The analysis is run first, with the check
 * code, and the NC model is then read from the wrapper that Net.run creates.
 */
package fr.belsarel.WoPANets.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belsarel.WoPANets.analysis.nc.model.NCAnalysis;
import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NodeType;
import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.wpnrcp.element.TechNode;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TranslatorTest {

  /** Job 3: ports per link end, BLS ports on a by-pass switch, flow paths, a CDT flow through the BLS port. */
  @Test
  void translatesNodesPortsAndPaths() {
    Net net = new Net("CDT", "HIGH");
    TechNode sw = net.sw("SW1", "STATIC_PRIORITY_WITH_BLS", "STORE_AND_FORWARD");
    TechNode sw2 = net.sw("SW2", "FIFO", "STORE_AND_FORWARD");
    TechNode es1 = net.es("ES1"), es2 = net.es("ES2");
    net.link(es1, sw);
    net.link(sw, sw2);
    net.link(sw2, es2);
    net.flow("N", "HIGH", "1ms", 100, es1, es2);
    net.flow("C", "CDT", "1ms", 100, es1, es2);
    // Must come before getNcAnalysis, since Net.run is what creates the wrapper.
    net.run(CalculCodes.CALCUL_CHECK);
    NCAnalysis nc = net.wrapper.getNcAnalysis();

    // 4 cores, 3 links x 2 ends x (in + out), one BLS port per link end of SW1 (2)
    assertEquals(4 + 12 + 2, nc.getNodes().size());
    assertEquals(2, nc.getNodes().stream().filter(n -> n.getNodeType() == NodeType.SWITCH_OUT_BLS_PORT).count());
    // Names read as node, type and port. Cores carry -1, and ports follow the per-node counters in
    // Net.link, so SW1 port 01 faces ES1 and port 02 faces SW2.
    assertEquals(List.of("ES1#ES_CORE#-1", "ES1#ES_OUT#01", "SW1#SW_IN#01", "SW1#SW_CORE#-1", "SW1#SW_OUT#02",
        "SW2#SW_IN#01", "SW2#SW_CORE#-1", "SW2#SW_OUT#02", "ES2#ES_IN#01"), path(nc, "N"));
    // Only the CDT flow passes the extra BLS_OUT port of SW1, just before that switch's normal out
    // port.
    assertEquals(List.of("ES1#ES_CORE#-1", "ES1#ES_OUT#01", "SW1#SW_IN#01", "SW1#SW_CORE#-1", "SW1#BLS_OUT#02",
        "SW1#SW_OUT#02", "SW2#SW_IN#01", "SW2#SW_CORE#-1", "SW2#SW_OUT#02", "ES2#ES_IN#01"), path(nc, "C"));
  }

  /**
   * The get throws if no flow has the name. The helper returns the first entry of getPathes, which
   * is the only one for these single-target flows.
   */
  private static List<String> path(NCAnalysis nc, String flow) {
    NCFlow f = nc.getFlows().stream().filter(x -> x.getName().equals(flow)).findFirst().get();
    List<NCNode> nodes = f.getPathes().values().iterator().next();
    return nodes.stream().map(NCNode::getName).collect(Collectors.toList());
  }
}
