/*
 * Runs the host-facing entry points end to end: the example program, the Lite AFDX plug-in, the
 * maths self-check and an investigation tool. Most of these tests capture what the code prints
 * through the output helper and look for expected lines. The plug-in test instead reads the
 * results it stores in a project built with Net.
 */
package fr.belsarel.WoPANets.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.WoPANets.analysis.nc.tools.NCInvestigations;
import fr.belsarel.WoPANets.analysis.wrapper.LiteAFDXEngine;
import fr.belsarel.wpn.calcul.services.IWPNCalcul;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnrcp.HostExample;
import fr.belsarel.wpnrcp.element.TechNode;
import fr.belsarel.wpnrcp.model.ERedundancyMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class HostTest {

  /**
   * Swaps System.out for an autoflushing stream over a buffer while run executes. The finally
   * block restores the original, so a runnable that throws does not leave later tests printing
   * into the buffer. The captured text is decoded with the platform default charset.
   */
  private static String output(Runnable run) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      run.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  void examplePrintsADelayForEachFlow() {
    String out = output(() -> HostExample.main(new String[] { "CALCUL_TFA_S" }));
    assertTrue(out.contains("Errors: none"), out);
    // Each entry is only a prefix of a printed line, so only the last one also pins the two
    // numbers printed after it.
    for (String line : new String[] { "VL1 -> ES4: ", "VL2 -> ES4: ", "VL2 -> ES5: ", "VL3 -> ES1: ", "VL4 -> ES2: ",
        "SW1 port 8: ", "SW1-SW2: 0.0400, 0.0120" }) {
      assertTrue(out.contains(line), line);
    }
  }

  @Test
  void pluginWritesTheResultsOfItsMode() {
    Net net = Net.oneSwitch("FIFO", "HIGH", "HIGH");
    IWPNCalcul plugin = new LiteAFDXEngine();
    // The backup argument is true, so the results go to the BACKUP mode, and the MAIN results
    // checked below must stay empty.
    assertTrue(plugin.launchAnalysis(net.prj, CalculCodes.CALCUL_LITE.ordinal(), true, null, 0));
    Results backup = net.prj.getAnalysis().getResults(ERedundancyMode.BACKUP);
    assertEquals(142, backup.getDelayDetailled().get("A").get("ES3"));
    assertEquals(564, backup.getQueue().get("SW").get(3));
    // The load in the SW to ES3 direction is a fraction of the 100M capacity that Net sets on
    // every node.
    assertEquals(0.08, backup.getLinkLoad().get("SW-ES3").getFirst(), 1e-12);
    assertTrue(net.results().getDelayDetailled().isEmpty());
    assertEquals(3, plugin.getAvailableOptions().length);
    assertArrayEquals(new String[] { "AFDX" }, plugin.getSupportedTechnologies());

    // The ring project yields a false return, and getCalculusErrors then holds exactly that one
    // message.
    assertFalse(plugin.launchAnalysis(AnalysisJobsTest.ring().prj, CalculCodes.CALCUL_LITE.ordinal(), false, null, 0));
    assertEquals(List.of("Recursive dependencies have been detected"), plugin.getCalculusErrors());
  }

  @Test
  void mathsSelfCheckRunsToOk() {
    // The class is named by its full name because its simple name, Test, clashes with the imported
    // JUnit annotation.
    String out = output(() -> fr.belsarel.WoPANets.analysis.nc.maths.test.Test.main(new String[0]));
    // The last printed line must be exactly Ok.
    assertTrue(out.endsWith("Ok" + System.lineSeparator()));
  }

  @Test
  void investigationPrintsTheGridOfSeventeenFlows() {
    Net net = new Net("HIGH");
    TechNode sw = net.sw("SW", "FIFO", "STORE_AND_FORWARD");
    for (int i = 0; i < 17; i++) {
      TechNode in = net.es("I" + i), out = net.es("O" + i);
      net.link(in, sw);
      net.link(sw, out);
      // Each flow has its own pair of end systems, with periods of 1 to 17 ms and payloads of 100,
      // 116, up to 356 bytes.
      net.flow("F" + i, "HIGH", (i + 1) + "ms", 100 + 16 * i, in, out);
    }
    String out = output(() -> new NCInvestigations().xxx(net.prj));
    assertEquals(17, out.lines().filter(l -> l.startsWith("# ")).count(), out);
    // Counts one heading line and one row of ten comma-separated integers ending in 0 for each
    // flow.
    assertEquals(17, out.lines().filter(l -> l.matches("(\\d+, ){9}0")).count(), out);
  }
}
