/*
 * Runs the Lite engine on a network and copies its backlogs and detailed delays into the caller's
 * two maps. computeDelaysBacklog builds the engine, computes everything, then fills a Results
 * object in the delay and backlog units of the project's technology before copying its entries.
 */
package fr.belsarel.WoPANets.analysis.wrapper;

import fr.belsarel.WoPANets.analysis.nc.lite.LiteEngine;
import fr.belsarel.WoPANets.analysis.nc.model.NCException;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.wpn.techno.services.WPNTechnoRequestFactory;
import fr.belsarel.wpnbasic.results.Results;

import java.util.HashMap;

/**
 * AFDX network calculus engine running the Lite total flow analysis.
 */
public class LiteAFDXEngine extends AbstractAFDXEngine {

  @Override
  public String getName() {
    return "NC Lite TFA";
  }

  @Override
  public boolean computeDelaysBacklog(NCNetwork graph, HashMap<String, HashMap<Integer, Double>> backlogs,
      HashMap<String, HashMap<String, Double>> delayDetailled) {
    LiteEngine engine = new LiteEngine(graph, new StringBuilder(), new StringBuilder(),
        CalculCodes.CALCUL_LITE.ordinal(), true, null, 0.0);
    try {
      engine.computeAll();
    } catch (NCException e) {
      // On failure the error's description is recorded and false is returned, so both maps stay as
      // they were.
      getCalculusErrors().add(e.getType().getDescription());
      return false;
    }
    String techno = graph.getPrj().getTechnology();
    Results results = new Results();
    engine.assignResults(results, WPNTechnoRequestFactory.getInstance().getDelaysUnit(techno),
        WPNTechnoRequestFactory.getInstance().getBacklogsUnit(techno));
    // putAll replaces entries of the same key already in the maps.
    backlogs.putAll(results.getQueue());
    delayDetailled.putAll(results.getDelayDetailled());
    return true;
  }
}
