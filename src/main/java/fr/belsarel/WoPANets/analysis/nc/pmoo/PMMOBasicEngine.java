/*
 * Computes end-to-end delay bounds for every flow with a Pay Multiplex Only Once analysis.
 * preCalcul prepares priorities and port backlogs through a separate LiteEngine.
 * postComputeMapInput builds the per-node sets of contending flows and, in wormhole mode, the
 * indirect blockings. computeToNode walks one flow's sub-path and stores per-node delays,
 * token-bucket arrival curves and, at output ports, rate-latency service curves computed by
 * computeRT over the chain of ports crossed so far. Those maps are shared across flows, so a port
 * needs the rates and curves of its contending flows before it can be solved, and computeRT
 * returns null until they exist. assignResults and calculDelay sum the node delays and add burst/R
 * + T once per path.
 */
package fr.belsarel.WoPANets.analysis.nc.pmoo;

import fr.belsarel.WoPANets.analysis.nc.indirect.Blocking;
import fr.belsarel.WoPANets.analysis.nc.indirect.IndirectDelaysCalculation;
import fr.belsarel.WoPANets.analysis.nc.lite.LiteEngine;
import fr.belsarel.WoPANets.analysis.nc.maths.Calcul;
import fr.belsarel.WoPANets.analysis.nc.maths.RateLatency;
import fr.belsarel.WoPANets.analysis.nc.maths.ShapedTokenBucket;
import fr.belsarel.WoPANets.analysis.nc.model.AbstractCalculationEngine;
import fr.belsarel.WoPANets.analysis.nc.model.IAlgorithm;
import fr.belsarel.WoPANets.analysis.nc.model.NCException;
import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.WoPANets.analysis.nc.model.NodeType;
import fr.belsarel.WoPANets.analysis.nc.natif.CalculCodes;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnbasic.util.VRMisc;
import fr.belsarel.wpnrcp.model.EUnit;
import fr.belsarel.wpnrcp.model.PrioUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;

public class PMMOBasicEngine extends AbstractCalculationEngine implements IAlgorithm {
	
	/**
	 * Frame size that replaces a contending flow's maximum payload at preemptive (wormhole) nodes
	 * when that flow's priority value differs from the flow under study.
	 */
	private static final double BURST_PREEMPTIVE = 1;

	/**
	 * When true, postComputeMapInput collects indirect blockings and output-port latencies grow by
	 * the resulting indirect delays.
	 */
	private boolean wormhole;
    private boolean NOC;

	/**
	 * Console trace switches; they guard only print calls and do not change any result.
	 */
	protected static boolean TRACE_PMOO = false;
	protected static boolean TRACE_PMOO_CONST = false;
	protected static boolean TRACE_PMOO_BLOCKING = false;

	public PMMOBasicEngine(
			NCNetwork graph, 
			StringBuilder output1,
			StringBuilder output2,
			int code,
			boolean shaping,
			IProgressMonitor monitor, 
			double maxDelay, 
			boolean wormhole) {
		// The shaping flag is passed only to the lite engine; this engine's base class always
		// receives false.
		super(graph, output1, output2, code, false, monitor, maxDelay);

		// Used only for backlogs: preCalcul runs computeAll on it and assignResults reads its
		// per-port backlogs. Its output builders are discarded.
		liteEngine = new LiteEngine(
				graph, 
				new StringBuilder(), 
				new StringBuilder(), 
				CalculCodes.CALCUL_LITE.ordinal(),
				shaping,
				monitor, 
				0);
		this.wormhole = wormhole;
        NOC = graph.getPrj().getTechnology().equals("NOC");

        // On NOC projects, end-system output ports get zero delay and are kept out of the
        // output-port chains given to computeRT.
        stationOutPortAsInfinite = NOC;

	}

	/**
	 * Arrival curve entering a node for a flow, keyed through createKey; setNFACNext writes it on
	 * the successor of the node that produced it.
	 */
	Map<String, ShapedTokenBucket> mapNFAC = new TreeMap<String, ShapedTokenBucket>();
	/**
	 * Rate-latency service curve per node and flow, written only at output ports that are solved
	 * by computeRT.
	 */
	Map<String, RateLatency> mapNFSC = new TreeMap<String, RateLatency>();
	/**
	 * Long-term rate L/bag of each flow, set when its source node is processed; computeRT gives up
	 * while a contender's rate is still missing.
	 */
	Map<NCFlow, Double> mapFlowRates = new TreeMap<NCFlow, Double>(VRMisc.compareNames);
	// mapBlocking: map containing for each flow a map containing for each contending flow a blocking
	Map<NCFlow, Map<NCFlow, Blocking>> mapBlocking = new TreeMap<NCFlow, Map<NCFlow, Blocking>>(VRMisc.compareNames);

	/**
	 * For each node, the flows that cross it plus every flow recorded at the previous output port
	 * on any path through it, so contention accumulates downstream.
	 */
	private TreeMap<NCNode, ArrayList<NCFlow>> mapInputRecFlows = new TreeMap<NCNode, ArrayList<NCFlow>>(VRMisc.compareNames);

	/** Used to compute the backlogs of the switch ports */
	private LiteEngine liteEngine;
	/**
	 * Indirect wormhole delay added by the latest computeRTincludingWormhole call; callers read it
	 * right after that call because each call resets it.
	 */
	private double possibleIndirectDelay = 0;

    /**
     * Set from the NOC flag in the constructor.
     */
    private boolean stationOutPortAsInfinite = false;


	@Override
	protected void initACSCCurves() {
		// mapAC0 is not cleared here; each flow's entry is overwritten when its source node is
		// processed again.
		mapNFAC.clear();
		mapNFSC.clear();
		mapFlowRates.clear();
	}


	@Override
	public boolean postComputeMapInput() {
		if (monitor != null) {
			monitor.beginTask("Calcul preparation", graph.getFlows().size()*10);
		}
		mapInputRecFlows.clear();
		// Repeated passes are needed because a node's list copies the list of its previous output
		// port, which a flow handled later in the same pass may still extend. Passes stop at the
		// first one with no change, or after 12 passes.
		int loop = 1;
		boolean changed;
		while (true) {
			changed = false;
			if (loop > 12) {
				break;
			}
			// For each direct flow
			for (NCFlow flow: graph.getFlows()) {
				if (monitor != null) {
					monitor.worked(1);
					monitor.subTask(flow.getName());
				}

				// for each target
				for (NCNode target: graph.getFlowTargets(flow)) {
					// Récupération des flux contenant par noeud
					NCNode ncPrec= null;
					for (NCNode nc: flow.getPathes().get(target)) {
						ArrayList<NCFlow> lRec = mapInputRecFlows.get(nc);
						if (lRec==null) {
							lRec = new ArrayList<NCFlow>();
							mapInputRecFlows.put(nc, lRec);
						}

						if (!lRec.contains(flow)) {
							lRec.add(flow);
							changed = true;
						}

						// Merges everything seen at the previous output port. Example: if flows A
						// and B reach port P1 and the path goes P1 then S1, S1's list gains A and
						// B even if only one of them uses S1.
						if (ncPrec != null) {
							for (NCFlow flow0: mapInputRecFlows.get(ncPrec)){
								if (!lRec.contains(flow0)) {
									lRec.add(flow0);
									changed = true;
								}
							}
						}
						// Only output ports become the reference, so input ports and cores that
						// follow inherit from the last output port.
						if (nc.getNodeType() == NodeType.END_SYSTEM_OUT_PORT || nc.getNodeType() == NodeType.SWITCH_OUT_PORT) {
							ncPrec = nc;
						}
					}
				}
			}
			if (!changed) break;
			loop++;
		}

		if (wormhole) {
			// Get the indirect blockings of every flow
			mapBlocking.clear();
			IndirectDelaysCalculation delaysCalc = new IndirectDelaysCalculation(graph.getPrj(), graph);

			if (TRACE_PMOO_BLOCKING) System.out.println("Blockings:");
			for (NCFlow referenceFlow: graph.getFlows()) {
				for (List<NCNode> nodes: referenceFlow.getPathes().values()) {
					Map<NCFlow, Blocking> currentSubpathMap = delaysCalc.getIBflows(referenceFlow, nodes, new ArrayList<>());
					mapBlocking.put(referenceFlow, currentSubpathMap);
					if (TRACE_PMOO_BLOCKING) {
						System.out.println("\t"+referenceFlow.toString());
						for (Blocking b: currentSubpathMap.values()) {
							System.out.println("\t\t"+b.getIndirectContending()+" ("+VRMisc.collection2niceString(b.getIndirectSubPath())+")");
						}
					}
					// The path taken is the first one returned by the values view of getPathes(),
					// so other targets of a multicast flow add no blockings.
					break; // only the first path is used
				}
			}

			return true;
		} else {
			return true;
		}

	}

	@Override
	protected boolean computeToNode(NCFlow flow, List<NCNode> nodesSubPath, long loop, boolean byClass) throws NCException {
		// Maximum frame size in the backlog unit, so that rates and bursts below share one unit.
		double L = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(flow), unitBacklogs);

		// Output ports crossed so far along the path, in path order; outPrecAndCur is the chain
		// that becomes the concatenated service in computeRT.
		ArrayList<NCNode> outPrec = new ArrayList<NCNode>();
		ArrayList<NCNode> outPrecAndCur= new ArrayList<NCNode>(); // add current

		for (int i=0; i<nodesSubPath.size(); i++) {

			NCNode nc = nodesSubPath.get(i);
			NodeType nodeType = nc.getNodeType();

			// A node already solved for this flow is not recomputed, but its output port is still
			// added to both chains so later ports' service curves include it.
			Double nodeDelay = getNFdelay(nc, flow);

			if (nodeDelay != null) {
				if (nodeType.isOutputType() && !(nodeType == NodeType.END_SYSTEM_OUT_PORT && stationOutPortAsInfinite)) {
					if (!outPrec.contains(nc)) outPrec.add(nc);
					if (!outPrecAndCur.contains(nc)) outPrecAndCur.add(nc);
				}
				continue;
			}

			double delay = 0;

			double C = NCUtil.getTransmissionCapacity(nc);

			// The first node of the sub-path, or any end-system core, acts as the source. Example:
			// L=1000, bag=0.001, jitter=0.0005 gives rate 1000/0.001=1e6 and burst
			// 1000*(1+0.5)=1500.
			if ((i==0) || (nodeType==NodeType.END_SYSTEM_CORE)) {
				// Source=> AC(0), delay=0
				addNFdelay(nc, flow, delay);

				double bag = NCUtil.getPeriod(flow);
				double jitter = NCUtil.getSourceJitter(flow);
				double rate = L/bag;
				double burst = L*(1+jitter/bag);

				ShapedTokenBucket out = new ShapedTokenBucket(rate,burst);
				mapFlowRates.put(flow,rate);

				if (TRACE_PMOO_CONST) System.out.printf("%s: %s : %.6f µs\n", flow.getTechElement().getName(), nc.toString(), delay);
				setNFACNext(nc, flow, out);
				// The source curve is kept separately because every output port's arrival curve is
				// derived from it, not from the curve entering that port.
				setAC0(flow, out);

                // When the source is itself an output port, the same curve is given to the
                // successors of this port on the paths of every other flow that getMapInputFlows
                // lists there.
                if (((nodeType == NodeType.END_SYSTEM_OUT_PORT) || nodeType == NodeType.SWITCH_OUT_PORT)) {

                    ArrayList<NCFlow> K =  getMapInputFlows().get(nc);
                    for (NCFlow flow0: K) {
                        if (flow0.equals(flow)) continue;
                        setNFACNext(nc, flow0, out);
                    }
                }
                continue;

			} else if (nodeType==NodeType.SWITCH_IN_PORT) {
				// Store-and-forward input ports delay by the longest frame time among the listed
				// flows. Example: frames of 500 and 1000 at C=100 give max(5,10)=10. Otherwise the
				// delay is 0. The arrival curve passes through unchanged.
				ArrayList<NCFlow> K =  getMapInputFlows().get(nc);
				delay = 0;
				if (NCUtil.isStoreAndForward(nc))
					for (NCFlow flow0: K) {
						double L0 = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(flow0), unitBacklogs);
						delay = Math.max(L0/C, delay);
					}
				addNFdelay(nc, flow, delay);
				if (TRACE_PMOO_CONST) System.out.printf("%s: %s : %6f µs\n", flow.getTechElement().getName(), nc.toString(), delay);
				ShapedTokenBucket out = getNFAC(nc, flow);
				setNFACNext(nc, flow, out);
				continue;
			} else if (nodeType==NodeType.SWITCH_CORE) {
				// Constant technological latency; the arrival curve passes through unchanged.
				double techLatency = NCUtil.getTechnologicalLatency(nc);
				delay = techLatency ;
				addNFdelay(nc, flow, delay);
				if (TRACE_PMOO_CONST) System.out.printf("%s: %s : %.6f µs\n", flow.getTechElement().getName(), nc.toString(), delay);
				ShapedTokenBucket out = getNFAC(nc, flow);
				setNFACNext(nc, flow, out);
				continue;
			} else if (nodeType == NodeType.END_SYSTEM_OUT_PORT || nodeType == NodeType.SWITCH_OUT_PORT) {
                // NOC end-system port: zero delay and no service curve, and the arrival curve
                // passes through.
                if (nodeType == NodeType.END_SYSTEM_OUT_PORT && stationOutPortAsInfinite) {
                    delay = 0;
                    addNFdelay(nc, flow, delay);
                    if (TRACE_PMOO_CONST) System.out.printf("%s: %s : %.6f µs\n", flow.getTechElement().getName(), nc.toString(), delay);
                    ShapedTokenBucket out = getNFAC(nc, flow);
                    setNFACNext(nc, flow, out);
                } else {
                    // Service curve over all the output ports crossed so far, current included
                    outPrecAndCur.add(nc);

                    // A null result means some contender's rate or arrival curve is not known yet;
                    // returning false stops this flow's pass so it can be retried.
                    RT rt = computeRTincludingWormhole(flow, nc, outPrecAndCur, byClass);
                    if (rt == null) return false;
                    // The node delay holds only the indirect wormhole part. The PMOO latency T and
                    // burst/R are added once for the whole path in assignResults or calculDelay.
                    delay = possibleIndirectDelay;
                    RateLatency scOut = new RateLatency(rt.getR(), rt.getT());
                    setNFSC(nc, flow, scOut);
                    // Ac out
                    ShapedTokenBucket acIn0 = getAC0(flow);
                    // Source curve deconvolved with the service curve of the whole chain so far,
                    // which gives the flow's curve after this port.
                    ShapedTokenBucket acOut = Calcul.deconvolve(acIn0, scOut);
                    setNFACNext(nc, flow, acOut);
                    addNFdelay(nc, flow, delay);
                    if (TRACE_STEPS_OUT)
                        System.out.printf("%10s: %20s: T=%.6f (%.6f)\n", flow.getTechElement().getName(), nc.toString(), rt.getT(), possibleIndirectDelay);
                    if (TRACE_PMOO) System.out.printf("\tACout=%s:\n", acOut.toString());
                    outPrec.add(nc);
                    continue;
                }
            } else {
                // Any other node type gets zero delay and no curve for its successor.
                addNFdelay(nc, flow, delay);
				if (TRACE_STEPS)
                    System.out.printf("%s: %s : %.6f µs\n", flow.getTechElement().getName(), nc.toString(), delay*1e6);
				continue;
			}
		}
		return true;
	}

	private RT computeRTincludingWormhole(NCFlow flow, NCNode nc, ArrayList<NCNode> outPrecAndCur, boolean byClass) throws NCException {
		// Reset because the field accumulates over every blocking that originates at this port.
		possibleIndirectDelay = 0;
		RT rt = computeRT(flow, nc, outPrecAndCur, byClass, null);
		if (rt == null) return null;

		if (wormhole) {
			Map<NCFlow, Blocking> blocks = mapBlocking.get(flow);
			if (blocks != null) {
				for (Blocking block: blocks.values()) {
					// Only blockings whose origin node is this output port add delay here.
					if (block.getOriginNode() == null) continue;
					if (block.getOriginNode().equals(nc)) {
						NCFlow flowContending = block.getIndirectContending();
						List<NCNode> pathBefore = block.getIndirectPreSubPath();
						List<NCNode> pathAfter = block.getIndirectSubPath();
						// A blocking with an empty sub-path on either side is skipped.
						if (pathBefore.isEmpty() || pathAfter.isEmpty()) continue;
						// The flow of interest is left out of the contending flow's service curves
						RT rt1 = computeRT(flowContending, pathBefore.get(pathBefore.size()-1), pathBefore, byClass, flow);
						if (rt1 == null) return null;
						if (TRACE_PMOO_BLOCKING) System.out.printf(
								"IB (before): Node %s, Flow %s\n\tIndirect contenfing flow: %s => (%s)\n\tR=%10.3f \t T=%10.3f\n",
								nc.getName(), flow.getName(), flowContending.getName(), VRMisc.collection2niceString(pathBefore),
								rt1.getR(), rt1.getT());
						RT rt2 = computeRT(flowContending, pathAfter.get(pathAfter.size()-1), pathAfter, byClass, flow);
						if (rt2 == null) return null;
						if (TRACE_PMOO_BLOCKING) System.out.printf(
								"IB (after): Node %s, Flow %s\n\tIndirect contenfing flow: %s => (%s)\n\tR=%10.3f \t T=%10.3f\n",
								nc.getName(), flow.getName(), flowContending.getName(), VRMisc.collection2niceString(pathAfter),
								rt2.getR(), rt2.getT());
						ShapedTokenBucket acIn1 = getAC0(flowContending);
						if (acIn1 == null) return null;
						// Contending flow's source curve shifted left by rt1's latency
						// approximates its arrival curve where the blocking starts.
						ShapedTokenBucket acOut1 = ShapedTokenBucket.shiftLeft(acIn1, rt1.getT());
						RateLatency scOut1 = new RateLatency(rt2.getR(), rt2.getT());
						// Horizontal deviation of those two curves
                        double indirectDelay = Calcul.getMaxHorizontalDeviationBeg(acOut1, scOut1);

						List<NCNode> nodes = getNodesToNc(flowContending, pathAfter.get(0), pathAfter.get(pathAfter.size() -1));
						for (NCNode ncx: nodes) {
							Double nodeDelay = getNFdelay(ncx, flowContending);
							if (nodeDelay == null) continue;
							indirectDelay += nodeDelay;
						}

						if (TRACE_PMOO_BLOCKING) System.out.printf(
								"IB (result): Node %s, Flow %s\n\tIndirect contenfing flow: %s : T=%10.3f\n",
								nc.getName(), flow.getName(), flowContending.getName(), indirectDelay);


						possibleIndirectDelay += indirectDelay;
						// Only the latency grows. Example: base T=20 with blockings of 5 and 3
						// gives T=28 and possibleIndirectDelay=8.
						rt = new RT(rt.getR(), rt.getT() + indirectDelay);
					}

				}
			}
		}
		return rt;
	}

	/**
	 * Returns the non-output nodes met after ncFirst and before ncLast while walking the flow's
	 * paths in order. The list is cleared only when an output port equals ncFirst, so a non-output
	 * ncFirst leaves nodes from the path start in the list.
	 */
	private List<NCNode> getNodesToNc(NCFlow flow, NCNode ncFirst, NCNode ncLast) {
		ArrayList<NCNode> res = new ArrayList<NCNode>();
		for (List<NCNode> ncs: flow.getPathes().values()) {
			for (NCNode nc: ncs) {
				if (nc.getNodeType().isOutputType()) {
					if (nc.equals(ncLast)) return res;
					if (nc.equals(ncFirst)) {
						res.clear();
					}
				} else {
					res.add(nc);
				}
			}
		}
		return res;
	}

	/**
	 * Builds the concatenated rate-latency service at nc for the chain of ports: R is the smallest
	 * residual rate and T = sigma1 + sigma2/R. Passing flowOfInterest drops that flow from the
	 * rate sum and from the burst terms.
	 */
	private RT computeRT(NCFlow flow, NCNode nc, List<NCNode> outPrecAndCur, boolean byClass, NCFlow flowOfInterest) throws NCException {

		// R starts at infinity and takes the minimum over the chain, so an empty chain keeps it
		// infinite.
		double R = Double.POSITIVE_INFINITY;
		double T = 0;
		double sigma1 = 0;
		double sigma2 = 0;

		int prio = NCUtil.getPriorityValue(flow,prioUtil);

		// Flux dans le port rentrant
		ArrayList<NCFlow> K = mapInputRecFlows.get(nc);

		// préemptive pour le calcul de la burst
		String sp = NCUtil.getServicePolicy(nc);
		boolean FP = sp.equals("STATIC_PRIORITY");
		// Wormhole ports are treated as preemptive, which caps the blocking frame of flows with a
		// different priority value.
		boolean preemptive = NCUtil.isWormHole(nc);


		if (TRACE_PMOO) System.out.printf("%s=RT(%s):\n", flow.getName(), nc.getName());


		// Départ du calcul
		for (NCNode nc0: outPrecAndCur) {

			double Rk0 = NCUtil.getTransmissionCapacity(nc0);
			double Rk = Rk0;
			double maxLowerBurst = 0;
			double Tk = 0;
			double sumRo = 0;

			// Première partie des sommes (cf PMOO)
			ArrayList<NCFlow> K0= getMapInputFlows().get(nc0);
			for (NCFlow flow0 : K0) {
				if (flow0.equals(flow)) continue;
				if (flowOfInterest != null && flow0.equals(flowOfInterest)) continue;

				int prio0 = NCUtil.getPriorityValue(flow0,prioUtil);
				// Without byClass, equal priority values pass both le and ge, so such a flow
				// reduces the rate and can also set the blocking frame.
				if (!FP || le(prio0, prio, byClass)) {
					Double rate0 = mapFlowRates.get(flow0);
					if (rate0 == null) return null;
					sumRo += rate0;
				}

				if (FP && ge(prio0, prio, byClass)) {
					double lMax = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(flow0), unitBacklogs);

					if (preemptive && prio != prio0) lMax = Math.min(BURST_PREEMPTIVE, lMax);

					if (lMax> maxLowerBurst) {
						maxLowerBurst = lMax;
					}

				}
			}
			// The fixed per-port latency is zero; only the blocking term below adds to sigma1.
			Tk = 0;
			sigma1+= Tk;
			if (FP) {
				// Example: a largest blocking frame of 1000 at Rk=1e5 adds 0.01.
				Tk = maxLowerBurst/Rk;
				sigma1+= Tk;
			}

			double R0 = Rk0 - sumRo;
			// Reserved rates above a port's capacity abort the whole analysis with an exception.
			if (R0 < 0) {
				throw new NCException(NCException.ETypeException.NETWORK_CAPACITY_EXCEDEED, flow.getName());
			}
			if (R0 < R) {
				R = R0;
			}
		}

		// Calcul du delta' + biq/Ri

		for (NCFlow flow0: K) {
			if (flow.equals(flow0)) continue;
			if (flowOfInterest != null && flow0.equals(flowOfInterest)) continue;

			int prio0 = NCUtil.getPriorityValue(flow0, prioUtil);
			// Under static priority, flows that fail le are not charged here.
			if (FP && !le(prio0, prio, byClass)) continue;

			// Quels sont les noeuds de convergence
			List<NCNode> ncs = getConvergencePoints(flow0, outPrecAndCur);

			double burstFirst = 0;
			double rhoFirst = 0;
			double sumTk0 = 0;

			// Chacun des nodes dans l'ordonnancement du flois d'interet(flow)
			if (!ncs.isEmpty()) {
				boolean acFound = false;
				for (int i = 0; i < ncs.size(); i++) { // Cj
					NCNode nc1 = ncs.get(i);

					ShapedTokenBucket ac0 = getNFAC(nc1, flow0);
					// Only the earliest convergence port that already has an arrival curve for
					// flow0 supplies burst and rate.
					if (ac0 != null && !acFound) {
						burstFirst = ac0.getBurst();
						rhoFirst = ac0.getRate();
						acFound = true;
					}

					double Rk0 = NCUtil.getTransmissionCapacity(nc1);
					double Tk0 = 0;
					// Tk0 is still zero here, so this line adds nothing; the static-priority
					// branch below adds the real term.
					sumTk0 += Tk0;
					// sum(Tk1+lk1/Rk1)
					if (FP) {
						double maxLowerBurst = 0;
						ArrayList<NCFlow> K1= getMapInputFlows().get(nc1);
						for (NCFlow flow1: K1) {
							if (flow.equals(flow1)) continue;

							int prio1 = NCUtil.getPriorityValue(flow1, prioUtil);
							if (ge(prio1, prio, byClass)) {
								double lMax = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(flow1), unitBacklogs);
								if (preemptive && prio!=prio1) {
                                    lMax = Math.min(lMax, BURST_PREEMPTIVE);
                                }
								if (lMax> maxLowerBurst) {
									maxLowerBurst = lMax;
								}

							}
						}

						Tk0 = maxLowerBurst/Rk0;
						sumTk0 += Tk0;
					}
				}
				// No arrival curve known yet at any convergence point
				if (!acFound) return null;
			}

			// Une fois tous les node prit en compte
			sigma2 += burstFirst + rhoFirst* sumTk0;
			if (TRACE_PMOO) System.out.printf("\t%s=ncs(%s): sumTk0=%.6f burst=%.6f rho=%.6f\n", flow0.getName(), VRMisc.collection2niceString(ncs), sumTk0, burstFirst, rhoFirst);

		}

		// Example: sigma1=0.02, sigma2=3000 and R=1e5 give T=0.02+0.03=0.05.
		T= sigma1 + sigma2/R;
		if (TRACE_PMOO) System.out.printf("\t*** R=%.6f T=%.6f s1=%.6f  s2=%.6f\n", R, T, sigma1, sigma2);
		return new RT(R, T);
	}

	/**
	 * Priority test on raw values: strict when byClass, inclusive otherwise. Example: le(3,3,true)
	 * is false and le(3,3,false) is true.
	 */
	private boolean le(int p1, int p2, boolean byClass) {
		if (byClass) {
			if (p1 < p2) return true;
			else return false;
		} else {
			if (p1 <= p2) return true;
			else return false;
		}
	}

	/**
	 * Mirror of le: strict when byClass, inclusive otherwise.
	 */
	private boolean ge(int p1, int p2, boolean byClass) {
		if (byClass) {
			if (p1 > p2) return true;
			else return false;
		} else {
			if (p1 >= p2) return true;
			else return false;
		}
	}


	/**
	 * Pair of residual rate R and latency T for a rate-latency service curve.
	 */
	class RT {
		private double R;
		private double T;

		public double getR() {
			return R;
		}

		public double getT() {
			return T;
		}

		public RT(double R, double T) {
			super();
			this.R = R;
			this.T = T;
		}

	}

	/**
	 * Source arrival curve of each flow, set in computeToNode at the flow's source node.
	 */
	private HashMap<NCFlow, ShapedTokenBucket> mapAC0 = new HashMap<NCFlow, ShapedTokenBucket>();

	private void setAC0(NCFlow flow, ShapedTokenBucket out) {
		mapAC0.put(flow, out);
	}

	private ShapedTokenBucket getAC0(NCFlow flow) {
		return mapAC0.get(flow);
	}

	// Détermine l'ensemble des points de convergence
	// les noeuds sont ordonnés par lordre croissant
	private List<NCNode> getConvergencePoints(NCFlow flow0, List<NCNode> nodesSubPath) {
		// Output ports of every path of flow0 go into a set; the chain is then filtered against
		// it, which keeps the chain's order.
		HashSet<NCNode> nodes0 = new HashSet<NCNode>();
		ArrayList<NCNode> res = new ArrayList<NCNode>();
		for (List<NCNode> ncs: flow0.getPathes().values()) {
			for (NCNode nc: ncs) {
				if (nc.getNodeType().isOutputType()) nodes0.add(nc);
			}
		}
		for (NCNode nc: nodesSubPath) {
			if (nc.getNodeType().isOutputType() && nodes0.contains(nc)) {
				res.add(nc);
			}
		}
		return res;
	}

	private void setNFACNext(NCNode nc0, NCFlow flow, ShapedTokenBucket out) {
		// A null curve is ignored, so the successor keeps whatever curve it had.
		if (out==null) return;
		// Renvoyer a la liste des pathes du flux
		for (NCNode target: graph.getFlowTargets(flow)) {
			List<NCNode> l = flow.getPathes().get(target);
			// On each target's path, the first occurrence of nc0 gives its successor a new
			// instance built from out. A node that is last on a path sets nothing.
			for (int i=0; i< l.size()-1; i++){ // Predecessor of last is apply to last
				NCNode nc = l.get(i);
				if (nc.equals(nc0)) {
					setNFAC(l.get(i+1), flow, new ShapedTokenBucket(out));
					break;
				}
			}
		}
	}


	private ShapedTokenBucket getNFAC(NCNode nc, NCFlow flow) {
		return mapNFAC.get(createKey(nc,flow));
	}

	private void setNFAC(NCNode nc, NCFlow flow, ShapedTokenBucket ac) {
		mapNFAC.put(createKey(nc,flow),ac);
	}

	private RateLatency getNFSC(NCNode nc, NCFlow flow) {
		return mapNFSC.get(createKey(nc,flow));
	}

	private void setNFSC(NCNode nc, NCFlow flow, RateLatency rl) {
		mapNFSC.put(createKey(nc,flow),rl);
	}

	@Override
	protected double calculDelay(NCFlow flow, List<NCNode> nodes, boolean byClass) {
		double res = 0;
		ShapedTokenBucket acFirst = null;
		for (int i = 0; i < nodes.size(); i++) {
			NCNode nc = nodes.get(i);
			if (acFirst == null)
                acFirst = getNFAC(nc, flow);

			Double nodeDelay = getNFdelay(nc, flow);
			if (nodeDelay != null) {
				res += nodeDelay;
			}
		}
		ArrayList<NCNode> outPrecAndCur = new ArrayList<NCNode>();
		NCNode nc = null;
		for (NCNode nc0 : nodes) {
			// The chain uses the same exclusion as computeToNode, and the last eligible port
			// becomes the one that is solved.
			if (nc0.getNodeType().isOutputType() && !(nc0.getNodeType() == NodeType.END_SYSTEM_OUT_PORT && stationOutPortAsInfinite))   {
				nc = nc0;
				outPrecAndCur.add(nc);
			}
		}
		if (nc != null) {
			try {
				RT rt = computeRTincludingWormhole(flow, nc, outPrecAndCur, byClass);
				// If computeRT returns null or throws, only the sum of node delays is returned.
				if (rt != null) {
					RateLatency scLast = new RateLatency(rt.getR(), rt.getT());
					if (acFirst != null && scLast != null) {
						// the latency holds the indirect delay that the node delays already count
						res += acFirst.getBurst() / scLast.getR(0) + scLast.getL(0) - possibleIndirectDelay;
					}
				}
			} catch (NCException e) {
			}
		}

		return res;
	}

	/**
	 * Backlogs are copied from the lite engine, rounded up, and keyed by element name and port
	 * number.
	 */
	@Override
	public void assignResults(Results results, EUnit unitDelays, EUnit unitBacklogs) {
		// Calcul des backlogs

		boolean pbBacklog = false;
		for (NCNode swPort: liteEngine.getNodesForBacklog()) {
			double res = EUnit.scaleValue(liteEngine.getNbacklog(swPort), unitBacklogs);
			HashMap<Integer, Double> allBacklogs = results.getQueue().get(swPort.getTechElement().getName());
			if (allBacklogs==null) {
				allBacklogs = new HashMap<Integer, Double>();
				results.getQueue().put(swPort.getTechElement().getName(), allBacklogs);
			}
			allBacklogs.put(swPort.getPortNum(), VRConvert.ceil(res));
		}

		// Calcul des delais
		int nbPbDelays = 0;
		int nbFlowsTarget = 0;
		for (NCFlow flow: graph.getFlows()) {
			int priority = NCUtil.getPriorityValue(flow,prioUtil);

			HashMap<String, Double> delaysFlow = new HashMap<String, Double>();
			results.getDelayDetailled().put(flow.getTechElement().getName(), delaysFlow);
			double deadline = NCUtil.getDeadline(flow);

			if (TRACE_PMOO) System.out.println(flow.getName());

			// for each target
			for (NCNode target: graph.getFlowTargets(flow)) {
				List<NCNode> nodes = flow.getPathes().get(target);
				double res = 0;

				ShapedTokenBucket acFirst = null;
				RateLatency scLast = null;

				for (int i = 0; i < nodes.size(); i++) {
					NCNode nc = nodes.get(i);

					// The burst comes from the first node that has an arrival curve. The service
					// curve is the last one found along the path, which covers the whole chain up
					// to that port.
					if (acFirst == null) acFirst = getNFAC(nc, flow);
					RateLatency scLast0 = getNFSC(nc, flow);
					if (scLast0 != null) {
						scLast = scLast0;
					}

					Double a = getNFdelay(nc, flow);
					if (a != null) {
						// Update of node delays
						results.addDelayPerPort(nc.getTechElement().getName(), nc.getPortNum(), getSense(nc), priority, a);

						res += a;
					}
				}
				if (acFirst != null && scLast != null) {
					double constDelay = res;
					// Example: node delays 10, burst 1500, R=1e5 and latency 5 give
					// 10+0.015+5=15.015.
					res += acFirst.getBurst()/scLast.getR(0) + scLast.getL(0);

					if (TRACE_PMOO) {
						System.out.printf("\tTotal Constant delay = %.6f\n", constDelay);
						System.out.printf("\tTotal End to End delay = %.6f\n", res);
						System.out.printf("\tAC(0) = %s\n", acFirst.toString());
						System.out.printf("\tSC(n) = %s\n", scLast.toString());
					}
				}
				// Each target whose bound exceeds the flow's deadline counts once toward the loss
				// rate.
				if (res > deadline) {
					nbPbDelays += 1;
				}

				delaysFlow.put(target.getTechElement().getName(), VRConvert.ceil(EUnit.scaleValue(res, unitDelays)));
				nbFlowsTarget++;

			}
		}

		results.consolidateDelayPrio();

		calculJitters(results, unitDelays, unitBacklogs);

		calculContention(results);
		if (nbFlowsTarget > 0) {
			// Percentage rounded up. Example: 1 late target and 0 jitter problems out of 8 targets
			// give ceil(12.5)="13". pbBacklog is never set here, so the second field is "no".
			String[] lossRate = { String.format("%.0f", Math.ceil(100.0 * (nbPbDelays + nbPbJitters)
					/ nbFlowsTarget)), (pbBacklog ? "yes" : "no") };
			results.setLossRate(lossRate);
		} else {
			String[] lossRate = { "0", "no" };
			results.setLossRate(lossRate);
		}


	}

	@Override
	public boolean preCalcul() {
		// Priorities must be ready before any priority lookup; a failure in the lite engine's
		// backlog run cancels the calculation.
		prioUtil = new PrioUtil(graph.getPrj());
		// Compute backlog
		try {
			liteEngine.computeAll();
		} catch (NCException e) {
			return false;
		}
		return true;
	}

	@Override
	public String getAC(NCNode nc, NCFlow flow) {
		ShapedTokenBucket out = getNFAC(nc, flow);
		if (out == null) return null;
		return out.toString();
	}

	@Override
	public String getSC(NCNode nc, NCFlow flow) {
		RateLatency out = getNFSC(nc, flow);
		// Nodes without a computed service curve are reported as Dirac(0).
		if (out == null) return "Dirac(0)";
		return out.toString();
	}

	@Override
	public String getCalculationTitle() {
		return "Pay Multiplex Only Once Analsis";
	}


}
