/*
 * Bounds worst-case delays and backlogs of every flow at every node of a network graph, by
 * repeated passes over each flow's pending targets. computeAll resets counters, calls preCalcul,
 * builds the per-node input-flow lists and preceding-port maps, calls postComputeMapInput, then
 * clears the delay and backlog maps, lets the subclass set up its curves and finds the largest
 * frame sizes. It then sweeps flows in compute-ID order, asking computeToNode to finish each
 * target's path. Subclasses record results through addNFdelay and setNbacklog; addNFdelay also
 * drives progress and clears the blocked flag. The run ends when no targets remain, and otherwise
 * throws CYCLE_FOUND.
 */
package fr.belsarel.WoPANets.analysis.nc.model;

import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.wpn.techno.services.WPNTechnoRequestFactory;
import fr.belsarel.wpnbasic.results.MMM;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnbasic.util.VRMisc;
import fr.belsarel.wpnrcp.element.TechFlow;
import fr.belsarel.wpnrcp.model.EUnit;
import fr.belsarel.wpnrcp.model.Globals;
import fr.belsarel.wpnrcp.model.PrioUtil;
import fr.belsarel.wpnrcp.model.Project;
import fr.belsarel.wpnrcp.prefs.PreferencePageEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public abstract class AbstractCalculationEngine implements IAlgorithm {

	/**
	 * Activer le traçage debut de l'algo et au fil du calcul
	 */
	protected static final boolean TRACE_DEBUT_FIN_ALGO = false;

	/**
	 * Activer le traçage à chaque boucle de calcul
	 */
	protected static final boolean TRACE_LOOP = false;
	/**
	 * Upper bound on passes in computeAll; targets still pending after this many passes end in
	 * CYCLE_FOUND.
	 */
	protected static final long NB_LOOPS = 250;
	/**
	 * Activer le traçage à la fin du calcul pour une source et une loop
	 */
	protected static final boolean TRACE_FIN_FLUX = false;
	/**
	 * Activer le traçage au fil du calcul en sortie de port (toutes les courbes)
	 */
	protected static boolean TRACE_STEPS_OUT = false;
	/**
	 * Activer le traçage au fil du calcul en entrée de port (juste les courbes Alpha)
	 */
	protected static boolean TRACE_STEPS = false;
	public static void setTraceOut(boolean b) {
		TRACE_STEPS_OUT=b;
	}
	public static boolean isTraceOut() {
		return TRACE_STEPS_OUT;
	}
	/**
	 * Activer le traçage lorsqu'il manque des informations sur le chemin du flux
	 */
	protected static final boolean TRACE_MISSING = false;
	/**
	 * Arrêter immédiatement lorsqu'on a détecté que l'on bloque
	 */
	protected static final boolean BREAK_ON_BLOCKED = true;
	/**
	 * Générer un message en cas de boucle infinie potentielle
	 */
	protected static final boolean REPORT_ON_BLOCKED = true;
	/**
	 * Activer le traçage avec problème fonctionnel
	 */
	protected static final boolean TRACE_PB = false;
	protected static final int FIFO_PRIORITY = -1;
	/**
	 * Time limit in seconds (72 hours), compared with elapsed seconds each time a target
	 * completes; it is only acted on at the end of the current pass.
	 */
	private static final int MAX_DURATION_CALCUL = 3600*72;
	/**
	 * With a positive maxDelay, a completed target whose summed node delays exceed maxDelay aborts
	 * the run with OPTIM_CUT_BEST_UNREACHABLE.
	 */
	protected static final boolean STOP_ON_MAX_DELAY = true;// A mettre à true pour un arrêt du calcul au plus tôt une fois le délai max dépassé
	protected static final double MAX_DELAY = 1.;

	protected IProgressMonitor monitor;

	/**
	 * Code du calcul à exécuter (ordinal de CalculCodes)
	 */
	protected int code;

	protected boolean isTFA;
	protected boolean isSFA;
	protected boolean shaping = true;
	protected boolean simplifyOutputCurves = false;
	protected double L_ALL_max ;

	/** Unités issues de la technologie du projet */
	protected EUnit unitDelays = EUnit.NONE;
	protected EUnit unitBacklogs = EUnit.NONE;

	protected PrioUtil prioUtil;

	/**
	 * Limit for the STOP_ON_MAX_DELAY check; zero or negative turns that check off.
	 */
	private double maxDelay = 0.;
	// Maps
	private TreeMap<String, Double> mapNFCOutPrec = new TreeMap<>();// Key=nom du noeud + nom du flux
	private TreeMap<String, NCNode> mapNFNodePrec = new TreeMap<>();// Key=nom du noeud + nom du flux
	/**
	 * Keyed by switch out port name only, so when several flows reach the same port the last one
	 * walked sets the entry.
	 */
	private TreeMap<String, NCNode> mapNFNodePrecBLS = new TreeMap<>();// Key=nom du noeud

	/**
	 * Distinct flows crossing each node; calculContention reads the list sizes.
	 */
	private TreeMap<NCNode, ArrayList<NCFlow>> mapInputFlows = new TreeMap<>(VRMisc.compareNames);
	/**
	 * Delay per (node, flow) pair, summed over every addNFdelay call for that pair and cleared at
	 * the start of each computeAll.
	 */
	HashMap<Key2, Double> mapNFdelay = new HashMap<>();
	// NCNode -> (priorité -> backlog)
	TreeMap<NCNode, TreeMap<Integer, Double>> mapNbacklog = new TreeMap<>(VRMisc.compareNames);

	// -----------------------------------------------------
	TreeMap<NCFlow, ArrayList<NCNode>> mapFTargets = new TreeMap<>(VRMisc.compareNames);

	// Variables
	protected NCNetwork graph;

	/** Compteurs pour l'avancement (Progress Monitor) */
	protected int nbx = 0;
	/**
	 * Expected amount of work: for each flow, the number of distinct nodes on its paths. It sizes
	 * the progress monitor and the time estimate.
	 */
	protected int nbxTotal = 0;
	/** Reste vrai si aucun délai n'a été ajouté pendant la boucle courante */
	protected boolean blocked = false;
	/**
	 * Set after a first pass that added no delay; a second such pass in a row stops the loop.
	 */
	boolean reportingBlocked = false;
	/**
	 * Static buffer shared by all engines, replaced whenever the blocked state is armed or
	 * cleared.
	 */
	public static StringBuilder sbReportingBlocked = new StringBuilder();

	protected long debut;
	long numFlow = 0;
	long nbFlows = 0;
	private long loop;

	// Propriétés du résultat
	protected double L_CDT_max = 0.0;
	protected double L_NCDT_max = 0.0;
	protected double deadline_max = 0.0;
	protected int nbPbJitters = 0;

	private boolean stopBecauseTimeOut = false;
	protected boolean stopBecauseDelay = false;

	/**
	 * Delay and backlog units come from the project's technology and are used to convert between
	 * internal and displayed values.
	 */
	protected AbstractCalculationEngine(NCNetwork graph, StringBuilder sbShape, StringBuilder sbError, int code,
			boolean shaping, IProgressMonitor monitor, double maxDelay) {
		this.graph = graph;
		this.code = code;
		this.shaping = shaping;
		this.monitor = monitor;
		this.maxDelay = maxDelay;
		Project prj = graph.getPrj();
		unitDelays = WPNTechnoRequestFactory.getInstance().getDelaysUnit(prj.getTechnology());
		unitBacklogs = WPNTechnoRequestFactory.getInstance().getBacklogsUnit(prj.getTechnology());
	}

	/**
	 * Key made of the node's string form, a dot and the flow id; the includeIB variant uses a
	 * colon instead, so the two forms never match.
	 */
	public static String createKey(NCNode node, NCFlow flow) {
		return node + "." + flow.getId();
	}

	public static String createKey(NCNode node, NCFlow flow, boolean includeIB) {
		if (includeIB) {
			return node + ":" + flow.getId();
		} else {
			return node + "." + flow.getId();
		}
	}

	/**
	 * Any node type not listed, such as a switch core, yields "core".
	 */
	protected String getSense(NCNode nc) {
		switch (nc.getNodeType()) {
		case SWITCH_IN_PORT:
		case END_SYSTEM_IN_PORT:
			return "in";
		case SWITCH_OUT_PORT:
		case END_SYSTEM_OUT_PORT:
			return "out";
		case SWITCH_OUT_BLS_PORT:
			return "bls";
		default:
			return "core";
		}
	}

	/**
	 * For each switch out port, normal or BLS, takes the share of all flows entering it: 3 of 12
	 * flows gives 0.25. Ports with no recorded flows are skipped.
	 */
	protected void calculContention(Results results) {
		double nbFlows = graph.getFlows().size();
		ArrayList<Double> contentionPerNode = new ArrayList<>();
		for (NCNode nc : graph.getNodes()) {
			NodeType type = nc.getNodeType();
			if ((type == NodeType.SWITCH_OUT_PORT) || (type == NodeType.SWITCH_OUT_BLS_PORT)) {
				ArrayList<NCFlow> l = mapInputFlows.get(nc);
				if (l != null) {
					contentionPerNode.add(l.size() / nbFlows);
				}
			}
		}
		results.setContention(new MMM(contentionPerNode));
	}

	/**
	 * Calcule la gigue de chaque flux pour chacune de ses cibles et compte les dépassements de tolérance.
	 */
	protected void calculJitters(Results results, EUnit unitDelays, EUnit unitBacklogs) {
		// Minimum delay is the sum of core latencies plus minimum payload over capacity at each
		// switch out port. Jitter is the recorded worst delay, unscaled, minus that minimum,
		// clamped at 0. With no recorded delay it stays equal to the minimum. Example: worst
		// 0.0005 and minimum 0.00012 give 0.00038.
		nbPbJitters = 0;
		// Contains for each Flow the List of its Jitters per Target (SI + unit Flow Sink)
		for (NCFlow flow : graph.getFlows()) {
			HashMap<String, Double> delaysFlow = new HashMap<>();
			results.getSinkJitters().put(flow.getTechElement().getName(), delaysFlow);
			double jitterTolerance = NCUtil.getJitterTolerance(flow);
			for (NCNode target : graph.getFlowTargets(flow)) {
				// Calcul du délai Min
				double minDelay = 0.;
				List<NCNode> nodes = flow.getPathes().get(target);
				for (int i = 0; i < nodes.size(); i++) {
					NCNode nc = nodes.get(i);
					switch (nc.getNodeType()) {
					case SWITCH_CORE:
						double techLatency = NCUtil.getTechnologicalLatency(nc);
						minDelay += techLatency;
						break;
					case SWITCH_OUT_PORT:
						double C = NCUtil.getTransmissionCapacity(nc);
						double L = EUnit.unScaleValue(NCUtil.getMinPayloadSize(flow), unitBacklogs);
						minDelay += L / C;
						break;

					default:
						break;
					}
				}
				double jitter = minDelay;// par defaut

				// Calcul du Jitter Réel
				HashMap<String, Double> delaysFlowMax = results.getDelayDetailled().get(flow.getTechElement().getName());
				if (delaysFlowMax != null) {
					Double maxDelay = delaysFlowMax.get(target.getTechElement().getName());
					if (maxDelay != null) {
						double actualDelay = EUnit.unScaleValue(maxDelay, unitDelays);
						jitter = actualDelay - minDelay;
						if (jitter < 0) {
							jitter = 0;
						}

					}
				}
				if (jitter > jitterTolerance) {
					nbPbJitters++;
				}
				// Stored in the delay unit and rounded up; values above the flow's tolerance were
				// counted just before.
				delaysFlow.put(target.getTechElement().getName(), VRConvert.ceil(EUnit.scaleValue(jitter, unitDelays)));

			}
		}

	}

	// --------------------------------------------------------------------------------------------------------------------
	// Méthode principale de calcul
	// --------------------------------------------------------------------------------------------------------------------

	private int computeNbTargets() {
		// Number of targets still pending, summed over all flows.
		int res = 0;
		for (ArrayList<NCNode> l : mapFTargets.values()) {
			res += l.size();
		}
		return res;
	}

	public abstract boolean preCalcul();

	public abstract boolean postComputeMapInput();

	public abstract String getCalculationTitle();

	@Override
	public void computeAll() throws NCException {
		nbx = 0;
		nbxTotal = 0;
		blocked = false;
		numFlow = 0;
		nbFlows = 0;
		L_CDT_max = 0.0;
		L_NCDT_max = 0.0;
		deadline_max = 0.0;
		nbPbJitters = 0;

		if (!preCalcul())
			throw new NCException(NCException.ETypeException.PRE_CALCUL_FAILED, "");

		// Set after preCalcul, so preCalcul cannot rely on these flags.
		isTFA = (code == CalculCodes.CALCUL_TFA_B.ordinal()) || (code == CalculCodes.CALCUL_TFA_S.ordinal())
				|| (code == CalculCodes.CALCUL_LITE.ordinal());
		isSFA = (code == CalculCodes.CALCUL_SFA_B.ordinal()) || (code == CalculCodes.CALCUL_SFA_S.ordinal());
		EUnit delayUnit = WPNTechnoRequestFactory.getInstance().getDelaysUnit(graph.getPrj().getTechnology());

		simplifyOutputCurves = PreferencePageEngine.getSimplifyAC();

		// Construire la table des flux en entrée de chaque noeud
		computeMapInputFlows();

		// A false result ends computeAll quietly, with no delays computed and no exception.
		if (!postComputeMapInput())
			return;

		// Start time for both the timeout test and the remaining-time estimate.
		debut = System.currentTimeMillis();

		for (NCFlow flow : graph.getFlows()) {
			// Copies the target list, so removing finished targets leaves the graph untouched.
			ArrayList<NCNode> l = new ArrayList<>(graph.getFlowTargets(flow));
			mapFTargets.put(flow, l);
		}
		nbFlows = computeNbTargets();
		// Re-Initialize output results Map (delays, Backlogs)
		initDelaysBacklogs();

		// Initialize
		//
		// Initializer les courbes d'arrivées, de service, etc..
		//

		initACSCCurves();

		computeMaxPacketSizes();

		if (monitor != null) {
			monitor.beginTask(getCalculationTitle(), nbxTotal);
		}

		// =================================================================================
		// Boucle d'algorithme
		// =================================================================================
		stopBecauseTimeOut = false;
		stopBecauseDelay = false;
		// Ascending compute ID decides which flows are tried first within each pass.
		ArrayList<NCFlow> orderedFlows = new ArrayList<>(graph.getFlows());
		orderedFlows.sort(new Comparator<NCFlow>() {

			@Override
			public int compare(NCFlow o1, NCFlow o2) {
				return NCUtil.getCOMPUTE_ID(o1)-NCUtil.getCOMPUTE_ID(o2);
			}});
		
		for (loop = 1; loop <= NB_LOOPS; ++loop) {

			// addNFdelay resets this, so it stays true only when the whole pass added no delay.
			blocked = true;// Pour tracer si on est bloqué

			if (monitor != null) {
				monitor.subTask(String.format("Loop %d", loop));
			}
			for (NCFlow flow : orderedFlows) {

				if ((monitor != null) && (monitor.isCanceled()))
					throw new OperationCanceledException();

				// Pour chaque branche, calculer le délai
				ArrayList<NCNode> toBeRemoved = new ArrayList<>();
				for (NCNode target : mapFTargets.get(flow)) {
					List<NCNode> nodesSubPath = flow.getPathes().get(target);
					// False means the path cannot be completed yet; the target stays pending for
					// the next pass.
					if (computeToNode(flow, nodesSubPath, loop, false)) {
						// On peut calculer le délai complet
						toBeRemoved.add(target);

						// Vérifier le temps de calcul
						float elapsed = (System.currentTimeMillis() - debut) / 1e3f;
						if (elapsed > MAX_DURATION_CALCUL) {
							stopBecauseTimeOut = true;
						}

						// Tester si on ne peut faire mieux que la meilleure solution courante
						if (Globals.isOptimSpecialContingency()) {
							// Sums the node delays on the path, scales and rounds them up, and
							// compares the result with the deadline. If a best objective exists,
							// the run is cut when the remaining margin cannot beat it: deadline
							// 1000, delay 700 gives margin 300, which is cut against a best of
							// 350.
							double delay = 0.0;
							for (int i = 0; i < nodesSubPath.size(); i++) {
								NCNode nc = nodesSubPath.get(i);
								Double nodeDelay = getNFdelay(nc, flow);
								if (nodeDelay != null) {
									delay = delay + nodeDelay;
								}
							}
							double delay2 = VRConvert.ceil(EUnit.scaleValue(delay, unitDelays));
							double deadline = EUnit.scaleValue(flow.getTechElement(), "FLOW_DEADLINE", delayUnit);
							if (delay2 > deadline) {
								throw new NCException(NCException.ETypeException.OPTIM_CUT_DEADLINE_EXCEEDED, "");
							}
							double best = Globals.getOptimOjectiveBest();
							if (!Double.isNaN(best)) {
								double margin = deadline - delay2;
								if (margin <= best) {
									throw new NCException(NCException.ETypeException.OPTIM_CUT_BEST_UNREACHABLE, "");// cut
								}
							}
						}
						if (STOP_ON_MAX_DELAY) {
							if (maxDelay > 0) {
								// Here the sum stays in internal units, unlike the optimisation
								// check above.
								double delay = 0.0;
								for (int i = 0; i < nodesSubPath.size(); i++) {
									NCNode nc = nodesSubPath.get(i);
									Double nodeDelay = getNFdelay(nc, flow);
									if (nodeDelay != null) {
										delay = delay + nodeDelay;
									}
								}
								if (delay > maxDelay) {
									throw new NCException(NCException.ETypeException.OPTIM_CUT_BEST_UNREACHABLE, "");// cut
								}
							}
						}
					}
				}
				// Supprimer les Targets traités
				mapFTargets.get(flow).removeAll(toBeRemoved);
			}

			if (stopBecauseTimeOut) {
				int pending = computeNbTargets();

				// Prints pending targets and the share of work done; the loop then ends, and the
				// pending check below throws.
				System.out.printf("Stop because of Time ; Pending Targets:%d nbx=%d/%d (%.1f %%)\n", pending, nbx,
						nbxTotal, 100. * nbx / nbxTotal);
				break;
			}

			if (stopBecauseDelay) {
				break;
			}

			// One pass with no progress arms reportingBlocked; a second pass in a row breaks out.
			// Any pass that makes progress disarms it.
			if (BREAK_ON_BLOCKED) {
				if (blocked) {
					if (REPORT_ON_BLOCKED) {
						if (reportingBlocked) {
							break;
						} else {
							reportingBlocked = true;
							sbReportingBlocked = new StringBuilder();
						}
					}
				} else {
					reportingBlocked = false;
					sbReportingBlocked = new StringBuilder();
				}
			}

			int pending = computeNbTargets();
			if (pending == 0) {
				break;
			}
		}
		if (monitor != null) {
			monitor.done();
		}
		// Pending targets here cover every early exit: passes exhausted, timeout, delay stop or
		// blocked.
		int pending = computeNbTargets();
		if (pending > 0) {
			throw new NCException(NCException.ETypeException.CYCLE_FOUND, "");
		}
	}

	/**
	 * Frame sizes are multiplied by 8 to turn bytes into bits. BLS flows feed L_CDT_max and the
	 * others feed L_NCDT_max; L_ALL_max and deadline_max cover all flows.
	 */
	private void computeMaxPacketSizes() {
		L_CDT_max = 0.0;
		L_NCDT_max = 0.0;
		L_ALL_max = 0.0;
		deadline_max = 0.0;
		for (NCFlow ncFlow : graph.getFlows()) {
			TechFlow flow = ncFlow.getTechElement();
			double L = flow.getMaximumFrameSize() * 8.0;
			if (L > L_ALL_max) {
				L_ALL_max = L;
			}
			if (NCUtil.isBLS(flow)) {
				if (L > L_CDT_max) {
					L_CDT_max = L;
				}
			} else {
				if (L > L_NCDT_max) {
					L_NCDT_max = L;
				}
			}
			double deadline = NCUtil.getDeadline(flow);
			if (deadline > deadline_max) {
				deadline_max = deadline;
			}
		}
	}

	private void initDelaysBacklogs() {
		mapNFdelay.clear();
		mapNbacklog.clear();
	}

	@Override
	public Double getNFdelay(NCNode nc, NCFlow flow) {
		return mapNFdelay.get(new Key2(nc, flow));
	}

	/**
	 * Retourner le Backlog total à partir des Backlogs par priorité
	 */
	public double getNbacklog(NCNode nc) {
		// A node with no entry gives 0; otherwise the backlogs of all its priorities are added
		// together.
		TreeMap<Integer, Double> logPerPriority = mapNbacklog.get(nc);
		if (logPerPriority == null)
			return 0.0;
		double res = 0.0;
		for (Double log : logPerPriority.values()) {
			res = res + log;
		}
		return res;
	}

	protected double getNbacklog(NCNode nc, int priority) {
		TreeMap<Integer, Double> logPerPriority = mapNbacklog.get(nc);
		if (logPerPriority == null)
			return 0.0;
		return logPerPriority.get(priority);
	}

	/**
	 * Replaces the value for that priority, where addNFdelay adds to the previous one.
	 */
	protected void setNbacklog(NCNode nc, int priority, double log) {
		TreeMap<Integer, Double> logPerPriority = mapNbacklog.get(nc);
		if (logPerPriority == null) {
			logPerPriority = new TreeMap<>();
			mapNbacklog.put(nc, logPerPriority);
		}
		logPerPriority.put(priority, log);
	}

	/**
	 * Cumule le délai du flux sur le noeud et fait avancer le moniteur de progression.
	 */
	protected void addNFdelay(NCNode nc, NCFlow flow, double delay) {
		// Each call counts as one unit of work. Every 10th call the estimate is refreshed: after
		// 20 s and 40 units out of 100, that is 0.5 s per unit, 30 s remaining and 50 s in total.
		++nbx;
		if (monitor != null) {
			monitor.worked(1);
			if ((nbx%10)==0) {
				float elapsed = (System.currentTimeMillis() - debut) / 1e3f;
				float unitTime = elapsed / nbx; 
				float remaining = (nbxTotal - nbx)*unitTime;
				float total = nbxTotal*unitTime;
				String durationInfo = String.format("Loop %d [elapsed time=%s, remaining estimated time=%s, total estimated time=%s]\n",
						loop,VRConvert.formatDuration(elapsed),VRConvert.formatDuration(remaining),VRConvert.formatDuration(total));
				monitor.subTask(durationInfo);
			}
		}

		blocked = false;

		Key2 key = new Key2(nc, flow);

		Double prev = mapNFdelay.get(key);
		if (prev == null) {
			mapNFdelay.put(key, delay);
		} else {
			// A repeated call for the same pair adds to the stored delay instead of replacing it.
			mapNFdelay.put(key, delay + prev);
		}
	}

	protected abstract void initACSCCurves();


	protected abstract boolean computeToNode(NCFlow flow, List<NCNode> nodes, long loop, boolean byClass) throws NCException;

	protected abstract double calculDelay(NCFlow flow, List<NCNode> nodes, boolean byClass);

	@Override
	public double computeDelay(NCFlow flow, List<NCNode> nodesSubPath, boolean byClass) throws NCException {
		// Runs with loop 0 and returns NaN when the path cannot be completed, without touching the
		// pending targets.
		boolean res = computeToNode(flow, nodesSubPath, 0, byClass);
		if (!res)
			return Double.NaN;

		return calculDelay(flow, nodesSubPath, byClass);
	}

	public Set<NCNode> getNodesForBacklog() {
		// Returns the map's live key set, not a copy.
		return mapNbacklog.keySet();
	}

	protected Double getCapacityOutPrec(NCNode nc, NCFlow flow) {
		// Null when this is the first out port on the flow's path, since computeMapInputFlows
		// stores no predecessor for it.
		return mapNFCOutPrec.get(nc.getTechElement().getName() + flow.getTechElement().getName());
	}

	protected NCNode getNodeOutPrec(NCNode nc, NCFlow flow) {
		return mapNFNodePrec.get(nc.getTechElement().getName() + flow.getTechElement().getName());
	}

	protected NCNode getNodeBLSPrec(NCNode nc) {
		return mapNFNodePrecBLS.get(nc.getTechElement().getName());
	}

	public Map<NCNode, ArrayList<NCFlow>> getMapInputFlows() {
		return mapInputFlows;
	}

	/**
	 * Walks every path of every flow. Each end-system or switch out port records the previous out
	 * port on the same path and that port's capacity. Each switch out port also records the last
	 * BLS port seen before it. For the path A out → core → B out → X BLS → C out, B's predecessor
	 * is A, C's is B, and C's BLS predecessor is X.
	 */
	protected void computeMapInputFlows() {
		mapNFNodePrec.clear();
		mapNFNodePrecBLS.clear();
		mapNFCOutPrec.clear();
		nbxTotal = 0;
		for (NCFlow flow : graph.getFlows()) {
			// compter les noeuds traversés par le flux
			HashSet<NCNode> nodes = new HashSet<>();
			for (NCNode target : graph.getFlowTargets(flow)) {
				NCNode ncPrec = null;
				NCNode ncPrecBLS = null;
				for (NCNode nc : flow.getPathes().get(target)) {
					ArrayList<NCFlow> l = mapInputFlows.get(nc);
					if (l == null) {
						l = new ArrayList<>();
						mapInputFlows.put(nc, l);
					}
					// Several targets can share a node, so the check keeps each flow listed once
					// per node.
					if (!l.contains(flow)) {
						l.add(flow);
					}
					nodes.add(nc);
					if ((nc.getNodeType() == NodeType.END_SYSTEM_OUT_PORT)
							|| (nc.getNodeType() == NodeType.SWITCH_OUT_PORT)) {
						if (ncPrec != null) {
							mapNFCOutPrec.put(nc.getTechElement().getName() + flow.getTechElement().getName(),
									ncPrec.getTransmissionCapacity());
							mapNFNodePrec.put(nc.getTechElement().getName() + flow.getTechElement().getName(), ncPrec);
						}
						ncPrec = nc;
						if (nc.getNodeType() == NodeType.SWITCH_OUT_PORT) {
							if (ncPrecBLS != null) {
								mapNFNodePrecBLS.put(nc.getTechElement().getName(), ncPrecBLS);
							}
						}
					}
					if (nc.getNodeType() == NodeType.SWITCH_OUT_BLS_PORT) {
						ncPrecBLS = nc;
					}
				}
			}
			// The HashSet counts a node shared by several targets of the same flow only once.
			nbxTotal += nodes.size();
		}
	}

}
