package fr.belsarel.WoPANets.analysis;

import static fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes.CALCUL_CHECK;
import static fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes.CALCUL_LITE;
import static fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes.CALCUL_PMOO;
import static fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes.CALCUL_PMOO_WORMHOLE;
import static fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes.CALCUL_SFA_B;
import static fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes.CALCUL_SFA_S;
import static fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes.CALCUL_TFA_B;
import static fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes.CALCUL_TFA_S;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belsarel.WoPANets.analysis.nc.indirect.Blocking;
import fr.belsarel.WoPANets.analysis.nc.indirect.IndirectDelaysCalculation;
import fr.belsarel.WoPANets.analysis.nc.model.NCAnalysis;
import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.WoPANets.analysis.wrapper.NCWrapper;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.Globals;
import fr.belsarel.wpnrcp.vr.VRFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.Test;

class AnalysisJobsTest {

  private static NCFlow flow(Net net, String name) {
    // get() throws NoSuchElementException when no flow has that name.
    return net.wrapper.getNcAnalysis().getFlows().stream().filter(f -> f.getName().equals(name)).findFirst().get();
  }

  private static NCNode node(Net net, String name) {
    return net.wrapper.getNcAnalysis().getNodes().stream().filter(n -> n.getName().equals(name)).findFirst().get();
  }

  /** Five switches in a ring, each with an end system, each flow going two hops along the ring. */
  static Net ring() {
    Net net = new Net("HIGH");
    TechNode[] sw = new TechNode[5], es = new TechNode[5];
    for (int i = 0; i < 5; i++) {
      sw[i] = net.sw("SW" + i, "FIFO", "STORE_AND_FORWARD");
      es[i] = net.es("ES" + i);
      net.link(es[i], sw[i]);
    }
    for (int i = 0; i < 5; i++) {
      // The modulo closes the ring: SW4 links back to SW0.
      net.link(sw[i], sw[(i + 1) % 5]);
    }
    for (int i = 0; i < 5; i++) {
      // Fi goes ESi -> SWi -> SW(i+1) -> SW(i+2) -> ES(i+2), so each ring link carries two flows
      // and the dependencies go round the ring.
      net.flow("F" + i, "HIGH", "1ms", 100, es[i], es[(i + 2) % 5]);
    }
    return net;
  }

  @Test
  void loopCheckPassesOnATreeAndFailsOnARing() {
    Net tree = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    assertEquals(List.of(), tree.run(CALCUL_CHECK));
    Net ring = ring();
    assertEquals(List.of("Recursive dependencies have been detected"), ring.run(CALCUL_CHECK));
    for (CalculCodes code : new CalculCodes[] { CALCUL_TFA_B, CALCUL_PMOO }) {
      // After the loop check fails, these codes stop before computing and store no delay.
      assertEquals(List.of("Pre calculation failed"), ring.run(code), code.name());
      assertEquals(0, ring.results().getDelayDetailled().size(), code.name());
    }
  }

  @Test
  void liteFifoDelaysAsWorkedByHand() {
    Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    assertEquals(List.of(), net.run(CALCUL_LITE));
    // A: ES out 4000/1e8 = 40 us, SW in 40 us, core 16 us; SW out: A's burst 4160 and B's 8320 bits, each
    // shaped at 1e8 b/s, served at 1e8 b/s: 13173.3/1e8 - 86.67 us = 45.07 us
    assertEquals(142, net.delay("A", "ES3"));
    // B: 80 us out of ES2, 80 us into SW, 16 us core and the same 45.07 us: 221.07, rounded up to
    // 222.
    assertEquals(222, net.delay("B", "ES3"));
    Results r = net.results();
    // The queue is stored in bytes, rounded up: 4506.7 / 8 = 563.3 gives 564.
    assertEquals(564, r.getQueue().get("SW").get(3)); // 4506.7 bits
    assertEquals(2, r.getSinkJitters().size());
    assertNotNull(r.getContention());
    assertEquals("100", r.getLossRate()[0]); // no jitter tolerance set: every flow is out of it
  }

  @Test
  void cutThroughSwitchesDoNotWaitForTheWholeFrame() {
    Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    // Node 0 is SW, the first node oneSwitch adds.
    net.prj.getNetwork().getNodes().get(0).setValue("NODE_SW_TECH", "CUT_THROUGH");
    net.run(CALCUL_LITE);
    // Cut-through drops the wait for the whole frame at SW in: 40 us for A's 500 B, 80 us for B's
    // 1000 B.
    assertEquals(142 - 40, net.delay("A", "ES3"));
    assertEquals(222 - 80, net.delay("B", "ES3"));
  }

  @Test
  void liteStaticPriorityServesTheUrgentFlowFirst() {
    // A and B alike (500 B every 1 ms) but for their priorities. FIFO: 2 x 4333.3 bits at 2e8 b/s, then
    // 43.33 us to serve them; static priority: A waits for one frame of B (40 us), B gets 9.6e7 b/s after
    // 4000/9.6e7 s
    for (String policy : new String[] { "FIFO", "STATIC_PRIORITY" }) {
      Net net = Net.oneSwitch(policy, "HIGH", "LOW");
      // Flow 1 is B; made the same size and period as A, only the priority differs.
      net.prj.getNetwork().getEnabledFlows().get(1).setValue("FLOW_PAY_LOAD_SIZE_MAX", "500");
      net.prj.getNetwork().getEnabledFlows().get(1).setValue("FLOW_PERIOD", "1ms");
      net.run(CALCUL_LITE);
      // FIFO: 96 + 43.33 = 139.33, rounded up to 140; static priority: 96 + 40 = 136.
      assertEquals(policy.equals("FIFO") ? 140 : 136, net.delay("A", "ES3"), policy);
      assertEquals(140, net.delay("B", "ES3"), policy);
    }
  }

  @Test
  void nativeTfaDelaysAsWorkedByHandAndStairsNoWorse() {
    Net tb = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    assertEquals(List.of(), tb.run(CALCUL_TFA_B));
    // SW out: min(Ct, 4000 + 4e6 t) + min(Ct, 8000 + 4e6 t) against Ct: 12666.7/1e8 - 83.33 us = 43.33 us
    assertEquals(140, tb.delay("A", "ES3"));
    // B: 80 + 80 + 16 + 43.33 = 219.33, rounded up to 220.
    assertEquals(220, tb.delay("B", "ES3"));
    Net stairs = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    assertEquals(List.of(), stairs.run(CALCUL_TFA_S));
    // frames come whole: 40 us at ES1 out, 80 us at ES2 out; SW out: A's frame shaped at 1e8 b/s over 40 us and
    // B's over 80 us, 12000 bits at 80 us served at 1e8 b/s by 120 us: 40 us
    assertEquals(136, stairs.delay("A", "ES3"));
    assertEquals(216, stairs.delay("B", "ES3"), 1); // rounded up: the sum of the four delays is 216.00000000000003
  }

  @Test
  void aLoneFlowGetsItsTransmissionsAndLatencyFromEveryCode() {
    Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    // Removes B, leaving A alone on every port.
    net.prj.getNetwork().getEnabledFlows().remove(1);
    for (CalculCodes code : new CalculCodes[] { CALCUL_LITE, CALCUL_TFA_B, CALCUL_TFA_S, CALCUL_SFA_B, CALCUL_SFA_S,
        CALCUL_PMOO, CALCUL_PMOO_WORMHOLE }) {
      assertEquals(List.of(), net.run(code), code.name());
      assertEquals(40 + 40 + 16, net.delay("A", "ES3"), code.name()); // ES1 out, SW in, SW core, no wait at SW out
    }
  }

  @Test
  void nativeSfaUsesTheEndToEndServiceCurve() {
    Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    assertEquals(List.of(), net.run(CALCUL_SFA_B));
    // A: Ct, then 56 us, then [Ct - min(Ct, 8000 + 4e6 t)]+ = RL(9.6e7, 83.33 us): 139.33 + 4000/9.6e7 us
    assertEquals(181, net.delay("A", "ES3"));
  }

  @Test
  void pmooBoundsDelaysAndRefusesAnOverloadedPort() {
    // ES1 -> SW1 -> SW2 -> SW3 -> ES2 for F; G from ES3 on SW1 to ES4 on SW3
    Net net = new Net("HIGH");
    TechNode sw1 = net.sw("SW1", "FIFO", "STORE_AND_FORWARD"), sw2 = net.sw("SW2", "FIFO", "STORE_AND_FORWARD");
    TechNode sw3 = net.sw("SW3", "FIFO", "STORE_AND_FORWARD");
    TechNode es1 = net.es("ES1"), es2 = net.es("ES2"), es3 = net.es("ES3"), es4 = net.es("ES4");
    net.link(es1, sw1);
    net.link(sw1, sw2);
    net.link(sw2, sw3);
    net.link(sw3, es2);
    net.link(es3, sw1);
    net.link(sw3, es4);
    net.flow("F", "HIGH", "1ms", 500, es1, es2);
    net.flow("G", "HIGH", "1ms", 500, es3, es4);
    assertEquals(List.of(), net.run(CALCUL_PMOO));
    // constants: 3 x (40 + 16) us; R = 1e8 - 4e6 at every port; T = 4000/9.6e7 s (G's burst, paid once)
    assertEquals(Math.ceil(168 + 4000 / 9.6e7 * 1e6 + 4000 / 9.6e7 * 1e6), net.delay("F", "ES2"), 1);
    // 4000 bits every 30 us is 1.33e8 b/s per flow, above the 1e8 b/s of the links.
    net.prj.getNetwork().getEnabledFlows().forEach(f -> f.setValue("FLOW_PERIOD", "30us"));
    assertEquals(List.of("Network capacity exceeded"), net.run(CALCUL_PMOO));
    NCFlow f = flow(net, "F");
    // After the capacity error, the path delay of F is NaN.
    assertTrue(Double.isNaN(net.wrapper.computeDelay(f, f.getPathes().values().iterator().next(), false)));
    // a LOW frame through a STATIC_PRIORITY wormhole switch holds A back by one bit at most, whatever its size
    Net preempting = Net.oneSwitch("STATIC_PRIORITY", "HIGH", "HIGH");
    List<TechNode> nodes = preempting.prj.getNetwork().getNodes();
    nodes.get(0).setValue("NODE_SW_TECH", "WORM_HOLE");
    preempting.run(CALCUL_PMOO);
    double alone = preempting.delay("A", "ES3");
    // The new end system takes the next port number on SW.
    TechNode lowSource = preempting.es("ES4");
    preempting.link(lowSource, nodes.get(0));
    preempting.flow("L", "LOW", "1ms", 1500, lowSource, nodes.get(3));
    assertEquals(List.of(), preempting.run(CALCUL_PMOO));
    // The LOW frame must not change A's bound at all, so equality is exact.
    assertEquals(alone, preempting.delay("A", "ES3"));
  }

  @Test
  void pmooWormholeAddsTheIndirectBlocking() {
    // F (SW1 -> SW2) meets G on SW1 -> SW2; G goes on to SW3 and meets K and H on SW2 -> SW3: with 100 B buffers,
    // G's frame spans both links, so K and H block F; H goes on to ES7 and ES8 on SW4, and to ES9 on SW2
    Net net = new Net("HIGH");
    TechNode[] sw = new TechNode[4];
    for (int i = 0; i < 4; i++) {
      sw[i] = net.sw("SW" + (i + 1), "FIFO", "WORM_HOLE");
      // A 100 B buffer holds less than a 500 B frame, so a frame spans more than one link.
      sw[i].setValue("NODE_OUT_BUFFER", "100");
      if (i > 0) {
        net.link(sw[i - 1], sw[i]);
      }
    }
    TechNode[] es = new TechNode[8];
    for (int i = 0; i < 8; i++) {
      es[i] = net.es("ES" + (i + 1));
      // Two end systems per switch: ES1 and ES2 on SW1, ES3 and ES4 on SW2, ES5 and ES6 on SW3,
      // ES7 and ES8 on SW4.
      net.link(es[i], sw[i / 2]);
    }
    net.flow("F", "HIGH", "1ms", 500, es[0], es[2]);
    net.flow("G", "HIGH", "1ms", 500, es[1], es[4]);
    TechNode es9 = net.es("ES9");
    net.link(es9, sw[1]);
    net.flow("H", "HIGH", "1ms", 500, es[3], es[6], es[7], es9);
    net.flow("K", "HIGH", "2ms", 300, es[3], es[5]);
    assertEquals(List.of(), net.run(CALCUL_PMOO_WORMHOLE));
    NCFlow f = flow(net, "F");
    List<NCNode> path = f.getPathes().values().iterator().next();
    IndirectDelaysCalculation indirect = new IndirectDelaysCalculation(net.prj, net.wrapper.getNCNetwork());
    Map<NCFlow, Blocking> blockings = indirect.getIBflows(f, path, new ArrayList<>());
    // names sorts, so the order of the map does not matter.
    assertEquals(List.of("H", "K"), names(blockings.keySet()));
    // H's frame spreads over its branches after SW3, each once; before them come ES4 and SW2 -> SW3, not SW2 -> ES9
    Blocking h = blockings.get(flow(net, "H"));
    assertEquals(List.of("SW3#SW_OUT#02", "SW4#SW_OUT#02", "SW4#SW_OUT#03"), nodeNames(h.getIndirectSubPath()));
    assertEquals(List.of("ES4#ES_OUT#01", "SW2#SW_OUT#02"), nodeNames(h.getIndirectPreSubPath()));
    // the two blockings are paid at SW1 -> SW2, once, on the path to it as on the whole path
    NCNode sw1Out = node(net, "SW1#SW_OUT#01");
    List<NCNode> toSw1Out = path.subList(0, path.indexOf(sw1Out) + 1);
    double indirectDelay = net.wrapper.getNCdelay(sw1Out, f);
    double wormhole = net.delay("F", "ES3");
    double wormholeToSw1Out = net.wrapper.computeDelay(f, toSw1Out, false);
    double wormholeWhole = net.wrapper.computeDelay(f, path, false);
    net.run(CALCUL_PMOO);
    assertTrue(wormhole > net.delay("F", "ES3"), wormhole + " vs " + net.delay("F", "ES3"));
    // run builds a new wrapper, so the flow, its path and the node are looked up again in it.
    f = flow(net, "F");
    path = f.getPathes().values().iterator().next();
    toSw1Out = path.subList(0, path.indexOf(node(net, "SW1#SW_OUT#01")) + 1);
    // The wormhole delay minus the plain PMOO delay is the indirect delay exactly, whether the
    // path ends at SW1 out or goes on.
    assertEquals(indirectDelay, wormholeToSw1Out - net.wrapper.computeDelay(f, toSw1Out, false), 1e-12);
    assertEquals(indirectDelay, wormholeWhole - net.wrapper.computeDelay(f, path, false), 1e-12);
  }

  @Test
  void blsGivesFiniteDelaysToCdtAndOtherFlows() {
    for (CalculCodes code : new CalculCodes[] { CALCUL_LITE, CALCUL_TFA_B, CALCUL_TFA_S, CALCUL_SFA_B, CALCUL_SFA_S }) {
      Net net = Net.oneSwitch("STATIC_PRIORITY_WITH_BLS", "CDT", "LOW");
      TechNode sw = net.prj.getNetwork().getNodes().get(0);
      sw.setValue("BLS_BAND_WITH", "0.3");
      sw.setValue("BLS_L_R", "10");
      sw.setValue("BLS_L_M", "125");
      // Nodes come in the order added: SW, ES1, ES2, ES3, so N goes from ES1 to ES3.
      List<TechNode> es = net.prj.getNetwork().getNodes();
      net.flow("N", "HIGH", "2ms", 300, es.get(1), es.get(3));
      assertEquals(List.of(), net.run(code), code.name());
      for (String f : new String[] { "A", "B", "N" }) {
        double delay = net.delay(f, "ES3");
        // Only a finite bound below 2 ms is asked of each code and flow.
        assertTrue(delay > 0 && delay < 2000, code + " " + f + ": " + delay);
      }
    }
  }

  @Test
  void standardAnalysisStoresLinkLoadsAndWritesTraces() {
    File trace1 = new File(VRFile.getWPNTempFolder() + "trace1.txt");
    File trace2 = new File(VRFile.getWPNTempFolder() + "trace2.txt");
    // Deleted first, so their presence afterwards shows this run wrote them.
    trace1.delete();
    trace2.delete();
    Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    net.run(CALCUL_LITE);
    Results r = net.results();
    assertEquals(0.04, r.getLinkLoad().get("ES1-SW").getFirst(), 1e-12); // 8 * 500 B / 1 ms of 100 Mb/s
    assertEquals(0.0, r.getLinkLoad().get("ES1-SW").getSecond());
    // A and B each bring 4e6 b/s onto SW-ES3: 0.04 + 0.04.
    assertEquals(0.08, r.getLinkLoad().get("SW-ES3").getFirst(), 1e-12);
    assertEquals(2, r.getDelayDetailled().size());
    assertEquals(1, r.getQueue().size());
    assertTrue(trace1.exists() && trace2.exists());
    NullProgressMonitor cancelled = new NullProgressMonitor();
    // A monitor cancelled before the start makes the analysis throw.
    cancelled.setCanceled(true);
    assertThrows(OperationCanceledException.class,
        () -> new NCWrapper(net.prj).performStandardAnalysis(cancelled, CALCUL_LITE));
  }

  @Test
  void subPathDelayAfterLiteAndPmoo() {
    for (CalculCodes code : new CalculCodes[] { CALCUL_LITE, CALCUL_PMOO }) {
      Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
      net.run(code);
      NCFlow a = flow(net, "A");
      double delay = net.wrapper.computeDelay(a, a.getPathes().values().iterator().next(), false);
      // computeDelay is in seconds and the results in microseconds, rounded up: hence the factor
      // 1e6 and the delta of 1.
      assertEquals(net.delay("A", "ES3"), delay * 1e6, 1, code.name());
    }
  }

  @Test
  void contendingFlowsShareAnOutputAndHaveTheAskedPriorities() {
    Net net = Net.oneSwitch("STATIC_PRIORITY", "HIGH", "LOW");
    TechNode es4 = net.es("ES4"), es5 = net.es("ES5");
    TechNode sw = net.prj.getNetwork().getNodes().get(0);
    net.link(es4, sw);
    net.link(sw, es5);
    net.flow("C", "LOW", "1ms", 100, es4, es5);
    net.run(CALCUL_LITE);
    NCFlow a = flow(net, "A");
    assertEquals(List.of("B"), names(net.wrapper.getFlowsFromReference(a, true, true, false, false)));
    assertEquals(List.of("A"), names(net.wrapper.getFlowsFromReference(a, true, false, true, false)));
    assertEquals(List.of("B", "C"), names(net.wrapper.getFlowsFromReference(a, false, true, false, false)));
    assertEquals(List.of(), names(net.wrapper.getFlowsFromReference(flow(net, "B"), true, false, false, false)));
    // Port 03 of SW is its link to ES3, the third link made on SW.
    assertEquals(List.of("ES1#ES_OUT#01", "SW#SW_OUT#03"), nodeNames(net.wrapper.getOutputNodes(a)));
  }

  private static List<String> names(java.util.Collection<NCFlow> flows) {
    return flows.stream().map(NCFlow::getName).sorted().collect(Collectors.toList());
  }

  private static List<String> nodeNames(java.util.Collection<NCNode> nodes) {
    return nodes.stream().map(NCNode::getName).collect(Collectors.toList());
  }

  @Test
  void curvesAndNodeDelayOfAFlowAtAPort() {
    Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    net.run(CALCUL_LITE);
    NCAnalysis nc = net.wrapper.getNcAnalysis();
    NCNode out = node(net, "SW#SW_OUT#03");
    NCFlow a = flow(net, "A");
    assertEquals("TokenBucket(4160.0,4000000.0)", nc.getAC(out, a));
    assertEquals("Linear(1.0E8)", nc.getSC(out, flow(net, "B"))); // kept for the flow that computed the port
    // The 45.07 us of the hand-worked FIFO case, in seconds.
    assertEquals(45.0667e-6, net.wrapper.getNCdelay(out, a), 1e-10);
    net.run(CALCUL_TFA_B);
    assertTrue(net.wrapper.getNcAnalysis().getAC(node(net, "SW#SW_OUT#03"), flow(net, "A")).startsWith("WFuncArrival[f(0)=0.0 | 0.0: 0.0 +1.0E8/s"));
  }

  @Test
  void delayCutsOfTheOptimiser() {
    Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    ArrayList<String> errors = new ArrayList<>();
    Results results = net.results();
    new NCAnalysis().startAnalysis(net.prj, errors, new StringBuilder(), new StringBuilder(),
        CALCUL_LITE.ordinal(), true, null, results, false, 100e-6);
    assertEquals(List.of("Delay exceeded while optimization"), errors);
    // 100 us is under A's 142 us delay.
    net.prj.getNetwork().getEnabledFlows().get(0).setValue("FLOW_DEADLINE", "100us");
    Globals.setOptim(true, Double.NaN);
    try {
      assertEquals(List.of("Deadline exceeded while optimization"), net.run(CALCUL_LITE));
    } finally {
      // The optimiser flag is global: it is reset even when the assertion fails, so other tests
      // run without it.
      Globals.setOptim(false, Double.NaN);
    }
  }
}
