/* Stand-in for the WoPANets host (stubs/): only what the analysis plug-in calls. */
package fr.belsarel.wpnbasic.results;

import fr.belsarel.wpnbasic.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

/** The results of an analysis. */
public class Results {
  private boolean assigned;
  private int code;
  /** flow -> target -> delay */
  private final HashMap<String, HashMap<String, Double>> delayDetailled = new HashMap<>();
  /** node -> port -> backlog */
  private final HashMap<String, HashMap<Integer, Double>> queue = new HashMap<>();
  /** flow -> target -> jitter */
  private final HashMap<String, HashMap<String, Double>> sinkJitters = new HashMap<>();
  /** edge -> load of each direction */
  private final HashMap<String, Pair<Double>> linkLoad = new HashMap<>();
  /** node/port/sense/priority -> delays collected */
  private final TreeMap<String, ArrayList<Double>> collectedDelays = new TreeMap<>();
  /** node/port/sense/priority -> the largest delay collected */
  private final TreeMap<String, Double> delayPerPort = new TreeMap<>();
  private MMM contention;
  private String[] lossRate;

  public void clear() {
    assigned = false;
    delayDetailled.clear();
    queue.clear();
    sinkJitters.clear();
    linkLoad.clear();
    collectedDelays.clear();
    delayPerPort.clear();
    contention = null;
    lossRate = null;
  }

  public void setAssigned(boolean assigned) {
    this.assigned = assigned;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public HashMap<String, HashMap<String, Double>> getDelayDetailled() {
    return delayDetailled;
  }

  public HashMap<String, HashMap<Integer, Double>> getQueue() {
    return queue;
  }

  public HashMap<String, HashMap<String, Double>> getSinkJitters() {
    return sinkJitters;
  }

  public HashMap<String, Pair<Double>> getLinkLoad() {
    return linkLoad;
  }

  public void addDelayPerPort(String node, int port, String sense, int priority, double delay) {
    collectedDelays.computeIfAbsent(node + "/" + port + "/" + sense + "/" + priority, k -> new ArrayList<>()).add(delay);
  }

  /** Keeps, per node, port, sense and priority, the largest delay collected. */
  public void consolidateDelayPrio() {
    collectedDelays.forEach((key, delays) -> delayPerPort.put(key, Collections.max(delays)));
  }

  public MMM getContention() {
    return contention;
  }

  public void setContention(MMM contention) {
    this.contention = contention;
  }

  public String[] getLossRate() {
    return lossRate;
  }

  public void setLossRate(String[] lossRate) {
    this.lossRate = lossRate;
  }

  public void assign(int code, HashMap<String, HashMap<String, Double>> delayDetailled,
      HashMap<String, HashMap<Integer, Double>> backlogs, HashMap<String, HashMap<String, Double>> sinkJitters,
      HashMap<String, Pair<Double>> linkLoad, String[] lossRate) {
    clear();
    this.assigned = true;
    this.code = code;
    this.delayDetailled.putAll(delayDetailled);
    this.queue.putAll(backlogs);
    this.sinkJitters.putAll(sinkJitters);
    this.linkLoad.putAll(linkLoad);
    this.lossRate = lossRate;
  }
}
