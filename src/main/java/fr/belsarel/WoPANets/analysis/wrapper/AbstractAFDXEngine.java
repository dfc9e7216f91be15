package fr.belsarel.WoPANets.analysis.wrapper;

import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.translator.NCTranslator;
import fr.belsarel.wpn.calcul.services.CalculOption;
import fr.belsarel.wpn.calcul.services.EWoPANetBinding;
import fr.belsarel.wpn.calcul.services.IWPNCalcul;
import fr.belsarel.wpn.util.ComputeLinkLoad;
import fr.belsarel.wpnbasic.util.Pair;
import fr.belsarel.wpnrcp.model.ERedundancyMode;
import fr.belsarel.wpnrcp.model.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Abstract class implementing AFDX network calculus engines.
 */
public abstract class AbstractAFDXEngine implements IWPNCalcul {
  /**
   * Stores the errors that occurred during metrics calculation.
   */
  private ArrayList<String> calculusErrors = new ArrayList<String>();

  @Override
  public boolean launchAnalysis(Project prj, int code, boolean backup, IProgressMonitor monitor, double maxDelay) {
    // Transform project in NC flows and nodes.
    NCTranslator translator = new NCTranslator(prj);
    translator.quickTranslate(backup);
    NCNetwork graph = translator.getResultGraph();

    // An empty network counts as success and returns before anything is cleared or written, so the
    // error list and stored results of the previous run stay as they were.
    if (prj.getNetwork().getNodes().isEmpty()) {
      return true;
    }

    calculusErrors.clear();
    // The loss rate is always reported as zero and the sink jitter map below is passed empty; only
    // delays, backlogs and link loads come from this run.
    String[] lossRate = { "0", "no" }; // {loss rate, risk of not being calculated}.

    // Initialize data structures for results.
    // maps from flow -> rank in flow path -> value
    HashMap<String, HashMap<Integer, Double>> backlogs = new HashMap<>();
    // maps from flow -> path ID -> value
    HashMap<String, HashMap<String, Double>> delayDetailled = new HashMap<>();
    // maps from flow -> path ID -> value
    HashMap<String, HashMap<String, Double>> sinkJitters = new HashMap<>();

    // Compute delays and backlogs.
    boolean result = computeDelaysBacklog(graph, backlogs, delayDetailled);

    // Compute link loads.
    ComputeLinkLoad cll = new ComputeLinkLoad(prj);
    // Link loads come from the project, not the NC graph, and are stored even when
    // computeDelaysBacklog returns false.
    HashMap<String, Pair<Double>> linkLoad = cll.doCompute(backup);

    // Write the results in the project.
    if (backup) {
      prj.getAnalysis().getResults(ERedundancyMode.BACKUP).assign(code, delayDetailled, backlogs, sinkJitters, linkLoad,
          lossRate); // update results
    } else {
      prj.getAnalysis().getResults(ERedundancyMode.MAIN).assign(code, delayDetailled, backlogs, sinkJitters, linkLoad,
          lossRate);
    }

    return result;
  }

  /**
   * Compute delays and backlog (implementation-specific).
   * @param graph Graph decorated with NC objects (servers, service curves...)
   * @param backlogs Out: The backlogs.
   * @param delayDetailled Out: The delays.
   */
  public abstract boolean computeDelaysBacklog(NCNetwork graph, HashMap<String, HashMap<Integer, Double>> backlogs,
      HashMap<String, HashMap<String, Double>> delayDetailled);

  /**
   * Inherited compatibility method.
   * @return Collection containing the previously calculated errors
   */
  @Override
  public Collection<String> getCalculusErrors() {
    // Returns the live list, which the next launchAnalysis on a non-empty network clears.
    return calculusErrors;
  }

  /**
   * Inherited compatibility method.
   */
  @Override
  public String getPossibleCompatibilityIssue(Project prj) {
    return null;
  }

  @Override
  public String[] getSupportedTechnologies() {
    return new String[] { "AFDX" };
  }

  /**
   * As there are no option, this method returns a list of three default options.
   * @return an array of default options
   */
  @Override
  public CalculOption[] getAvailableOptions() {
    // Options are named "<name>.1" to "<name>.3" with values 1 to 3; only the first is bound to
    // FASTEST.
    CalculOption[] options = new CalculOption[3];
    for (int i = 1; i <= 3; i++) {
      options[i - 1] = new CalculOption(String.format("%s.%d", getName(), i),
          String.format("Option %d for %s (automatic)", i, getName()), i, i == 1 ? EWoPANetBinding.FASTEST : null,
          true);
    }
    return options;
  }

}
