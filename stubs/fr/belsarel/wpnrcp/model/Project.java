/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnrcp.model;

import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnrcp.element.TechNetwork;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

/** A project: its technology, its priorities (highest first), its network and its analysis results. */
public class Project {
  private final String technology;
  private final List<String> priorities;
  private final TechNetwork network = new TechNetwork();
  private final Analysis analysis = new Analysis();

  public Project(String technology, String... priorities) {
    this.technology = technology;
    this.priorities = Arrays.asList(priorities);
  }

  public String getTechnology() {
    return technology;
  }

  List<String> getPriorities() {
    return priorities;
  }

  public TechNetwork getNetwork() {
    return network;
  }

  public Analysis getAnalysis() {
    return analysis;
  }

  /** The results of the project, one per redundancy mode. */
  public static class Analysis {
    private final EnumMap<ERedundancyMode, Results> results = new EnumMap<>(ERedundancyMode.class);

    public Results getResults(ERedundancyMode mode) {
      return results.computeIfAbsent(mode, m -> new Results());
    }
  }
}
