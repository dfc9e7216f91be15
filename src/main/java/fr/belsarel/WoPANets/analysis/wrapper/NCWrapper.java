package fr.belsarel.WoPANets.analysis.wrapper;

import fr.belsarel.WoPANets.analysis.nc.model.NCAnalysis;
import fr.belsarel.WoPANets.analysis.nc.model.NCException;
import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.wpn.util.ComputeLinkLoad;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnbasic.util.Pair;
import fr.belsarel.wpnbasic.util.VRMisc;
import fr.belsarel.wpnrcp.element.TechNetwork;
import fr.belsarel.wpnrcp.model.ERedundancyMode;
import fr.belsarel.wpnrcp.model.PrioUtil;
import fr.belsarel.wpnrcp.model.Project;
import fr.belsarel.wpnrcp.vr.VRFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Wrapper for the Network Calculus engine.
 */
public class NCWrapper {
  /**
   * The NC analysis object.
   */
  private NCAnalysis ncAnalysis = new NCAnalysis();

  public NCAnalysis getNcAnalysis() {
    return ncAnalysis;
  }

  /**
   * The project, for which the wrapper analyzes.
   */
  private Project prj;

  private static NCWrapper INSTANCE = null;

  public static NCWrapper getINSTANCE() {
    return INSTANCE;
  }

  public NCWrapper(Project prj) {
    this.prj = prj;
    // Every constructor call replaces the shared instance; getINSTANCE returns the last wrapper
    // built, or null before any.
    INSTANCE = this;
  }

  /**
   * Compute delay in function of flow rank and subpath.
   * @param flow the flow on which is analyzed.
   * @param nodesSubPath the path of this flow on which are calculated delay.
   * @param byClass the delay show sum for class of flow.
   */
  public double computeDelay(NCFlow flow, List<NCNode> nodesSubPath, boolean byClass) {
    try {
      return ncAnalysis.getCalculationEngine().computeDelay(flow, nodesSubPath, byClass);
    } catch (NCException e) {
      // Engine failures come back as NaN, which compares false with every number; callers must
      // test Double.isNaN.
      return Double.NaN;
    }
  }

  

  /**
   * Runs the NC analysis on the main network and stores the link loads in the results.
   * @return the errors that occurred during the calculation.
   */
  public List<String> performStandardAnalysis(IProgressMonitor monitor, CalculCodes ccode) {
    ArrayList<String> calculusErrors;

    // Set inform about shaping, and set mode: backup or main
    int code = ccode.ordinal(); // The sign of the code carries the "allow shaping" flag.
    
    boolean backup = false;
    
    // backup is fixed to false, so this always reads and writes the MAIN results.
    ERedundancyMode mode = backup ? ERedundancyMode.BACKUP : ERedundancyMode.MAIN;
    
    // local to this function
    StringBuilder sb1 = new StringBuilder();
    StringBuilder sb2 = new StringBuilder();
    calculusErrors = new ArrayList<>();
    boolean shaping = (code >= 0);
    // The sign is read into shaping before abs() discards it.
    code = Math.abs(code);
    ncAnalysis.startAnalysis(prj, calculusErrors, sb1, sb2, code, shaping, monitor, prj.getAnalysis().getResults(mode),
        backup, 0.0);
    ComputeLinkLoad ll = new ComputeLinkLoad(prj);
    HashMap<String, Pair<Double>> linkLoad = ll.doCompute(backup);
    // putAll overwrites loads for links already present and keeps the others.
    prj.getAnalysis().getResults(mode).getLinkLoad().putAll(linkLoad);
    // The file names in the temp folder are fixed, so each run writes to the same two paths.
    VRMisc.str2file(sb1.toString(), VRFile.getWPNTempFolder() + "trace1.txt");
    VRMisc.str2file(sb2.toString(), VRFile.getWPNTempFolder() + "trace2.txt");
    
    return calculusErrors;
  }

  /**
   * Delegate method to get the current project's (analysis) {@link Results}.
   * @return the results.
   */
  public Results getResults() {
    return prj.getAnalysis().getResults(ERedundancyMode.MAIN);
  }

  /**
   * Delegate method to get the project's technological network.
   * @return the network.
   */
  public TechNetwork getTechnNetwork() {
    return prj.getNetwork();
  }

  /**
   * Delegate method to get the NC network from the NC analysis.
   * @return the NC network.
   */
  public NCNetwork getNCNetwork() {
    return ncAnalysis.getNCNetwork();
  }

  public Double getNCdelay(NCNode nc, NCFlow flow) {
    return ncAnalysis.getNCdelay(nc, flow);
  }

  /**
   * A numerically larger priority value counts as lower priority (LP), a smaller one as higher
   * (HP). flow0 passes the same-priority test, so SP keeps it in the result when it is among the
   * analysed flows.
   */
  public Collection<NCFlow> getFlowsFromReference(NCFlow flow0, boolean hasCommonOutput, boolean LP, boolean SP,
      boolean HP) {
    ArrayList<NCFlow> res = new ArrayList<>();
    Set<NCNode> out0 = getOutputNodes(flow0);
    PrioUtil prioUtil = new PrioUtil(prj);
    int prio0 = NCUtil.getPriorityValue(flow0, prioUtil);
    for (NCFlow flow : ncAnalysis.getFlows()) {
      if (hasCommonOutput) {
        Set<NCNode> out = getOutputNodes(flow);
        // getOutputNodes builds a new set on each call, so retainAll leaves out0 untouched.
        out.retainAll(out0);
        if (out.isEmpty()) {
          continue;
        }
      }
      int prio = NCUtil.getPriorityValue(flow, prioUtil);
      if (!LP && prio > prio0) {
        continue;
      }
      if (!SP && prio == prio0) {
        continue;
      }
      if (!HP && prio < prio0) {
        continue;
      }
      res.add(flow);
    }
    return res;

  }

  public Set<NCNode> getOutputNodes(NCFlow flow0) {
    // Sorted by name through compareNames, so a node on several paths, or two nodes with equal
    // names, appears once.
    TreeSet<NCNode> res = new TreeSet<>(VRMisc.compareNames);
    for (List<NCNode> nodes : flow0.getPathes().values()) {
      for (NCNode node : nodes) {
        if (node.getNodeType().isOutputType()) {
          res.add(node);
        }
      }
    }
    return res;
  }
}
