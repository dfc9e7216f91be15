/*
 * Computes network calculus delay and backlog bounds by propagating each flow's arrival and
 * service curves hop by hop along its paths. computeToNode walks a sub-path and, for each node
 * with no recorded delay for the flow, derives an output arrival curve and service curve.
 * setNFACSCNext then stores both under the next node of every path of that flow, so the next hop
 * reads its inputs from mapNFAC and mapNFSC. At output ports, competing flows must already have
 * curves there, otherwise the call returns false and is retried later. preCalcul must run first,
 * since it sets prioUtil and fills the LiteEngine delays used during propagation.
 */
package fr.belsarel.WoPANets.analysis.nc.natif;

import fr.belsarel.WMaths.WFunc;
import fr.belsarel.WMaths.WFuncArrival;
import fr.belsarel.WMaths.WFuncArrivalStairs;
import fr.belsarel.WMaths.WFuncFactory;
import fr.belsarel.WMaths.WFuncService;
import fr.belsarel.WMaths.WFuncServiceMax;
import fr.belsarel.WMaths.WFuncUtil;
import fr.belsarel.WoPANets.analysis.nc.lite.LiteEngine;
import fr.belsarel.WoPANets.analysis.nc.model.AbstractCalculationEngine;
import fr.belsarel.WoPANets.analysis.nc.model.NCException;
import fr.belsarel.WoPANets.analysis.nc.model.NCFlow;
import fr.belsarel.WoPANets.analysis.nc.model.NCNetwork;
import fr.belsarel.WoPANets.analysis.nc.model.NCNode;
import fr.belsarel.WoPANets.analysis.nc.model.NCUtil;
import fr.belsarel.WoPANets.analysis.nc.model.NodeType;
import fr.belsarel.wpnbasic.results.Results;
import fr.belsarel.wpnbasic.util.VRConvert;
import fr.belsarel.wpnrcp.model.EUnit;
import fr.belsarel.wpnrcp.model.PrioUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This <code>NativeEngine</code> class performs the network calculus
 * calculation by propagating the arrival and service curves of the flows
 * along their paths, node after node.
 * 
 */

public class NativeEngine extends AbstractCalculationEngine {
	
	/**
	 * My own function utility
	 */
	private WFuncUtil cc;
	
	/**
	 * My own function factory
	 */
	private WFuncFactory funFacto;
	
	/**
	 * Arrival curves map. Key is NCNode & NCFlow
	 */
	HashMap<String, WFuncArrival>	mapNFAC	= new HashMap<String, WFuncArrival>();
	
	/**
	 * Service curves map. Key is NCNode & NCFlow
	 */
	HashMap<String, WFuncService>	mapNFSC	= new HashMap<String, WFuncService>();
	
	/**
	 * Engine TFA FIFO generic for comparison
	 */
	private LiteEngine liteEngine;

	/**
	 * Set on the first MAX_DELAY overrun so the stop message prints only once, while
	 * stopBecauseDelay is set on every overrun.
	 */
	private boolean alreadyExceed = false;
	
	/**
	 * Basic Constructor.<br>
	 * Many inits and especially cc bindings
	 * 
	 * @param netNc	 the network calculus network
	 * @param sbreportingLocal
	 * @param sbreportingTraversal
	 * @param code
	 * @param shaping 
	 * @param monitor
	 * @param maxDelay	goal of max delay meeting with a precise flow
	 */
	public NativeEngine(NCNetwork netNc, StringBuilder sbreportingLocal, StringBuilder sbreportingTraversal, int code, boolean shaping, IProgressMonitor monitor, double maxDelay) {
		super(netNc, sbreportingLocal, sbreportingTraversal, code, shaping, monitor, maxDelay);
		// The factory builds the dirac and linearMax curves used throughout computeToNode.
		this.funFacto = new WFuncFactory(1.0);
		this.cc = new WFuncUtil();
		// A second engine on the same network, with throwaway reporting builders and a zero max
		// delay; computeToNode reads its per-node delays as a lower service guarantee.
		this.liteEngine = new LiteEngine(netNc, new StringBuilder(), new StringBuilder(), CalculCodes.CALCUL_LITE.ordinal(), shaping, monitor, 0.0);
	}

	/**
	 * Pre calculation stuff
	 */
	@Override
	public boolean preCalcul() {
		// prioUtil must exist before computeToNode or assignResults query flow priorities through
		// it.
		this.prioUtil = new PrioUtil(graph.getPrj());
		try {
			// All lite delays are computed up front so liteEngine.getNFdelay has values during
			// propagation; any NCException aborts the pre-calculation.
			this.liteEngine.computeAll();
		} catch (NCException ex) {
			return false;
		}
		return true;
	}
	
	/**
	 * Nothing to do here
	 */
	@Override
	public boolean postComputeMapInput() {
		return true;
	}
	
	/**
	 * Holder of a node name and its service curve
	 */
	class NodeService {
		
		private String nodeName;

		private WFuncService serviceCurve;
		
		public String getNodeName() {
			return this.nodeName;
		}

		public WFuncService getServiceCurve() {
			return this.serviceCurve;
		}
		
		public NodeService(String nodeName, WFuncService serviceCurve) {
			this.nodeName  = nodeName;
			this.serviceCurve = serviceCurve;
		}

	}
	
	/**
	 * Holder of a node, a flow and its output arrival curve
	 */
	class NodeArrivals {
		
		private NCNode node;
		
		private NCFlow flow;
		
		private WFuncArrival outCurve;

		public void setOutCurve(WFuncArrival outCurve) {
			this.outCurve = outCurve;
		}

		public NCNode getNode() {
			return node;
		}

		public WFuncArrival getOutCurve() {
			return outCurve;
		}

		public NodeArrivals(NCNode node, NCFlow flow, WFuncArrival outCurve) {
			this.node = node;
			this.flow = flow;
			this.outCurve = outCurve;
		}

		public NCFlow getFlow() {
			return flow;
		}
		
	}

	/**
	 * Retrieves the Service curve for a node and this flow
	 *
	 * @param nc
	 *            node
	 * @param flow 
	 * @return Service curve
	 */
	private WFuncService getNFSC(NCNode nc, NCFlow flow) {
		// Returns null when nothing is stored for the pair; computeToNode tests that null to
		// detect flows not yet processed at a node.
		return mapNFSC.get(createKey(nc, flow));
	}

	/**
	 * Stores the Service curve for a node and this flow
	 *
	 * @param nc
	 *            node
	 * @param flow 
	 * @param ac
	 *            service curve
	 */
	private void setNFSC(NCNode nc, NCFlow flow, WFuncService ac) {
		// A later store for the same pair replaces the earlier curve.
		mapNFSC.put(createKey(nc, flow), ac);
	}

	/**
	 * Retrieves the arrival curve for a node and this flow
	 *
	 * @param nc
	 *            node
	 * @param flow 
	 * @return arrival curve
	 */
	private WFuncArrival getNFAC(NCNode nc, NCFlow flow) {
		return mapNFAC.get(createKey(nc, flow));
	}

	/**
	 * Stores the arrival curve for a node and this flow
	 *
	 * @param nc
	 *            node
	 * @param flow 
	 * @param ac
	 *            arrival curve
	 */
	private void setNFAC(NCNode nc, NCFlow flow, WFuncArrival ac) {
		mapNFAC.put(createKey(nc, flow), ac);
	}

	/**
	 * Complete (from a memoization point of view) the arrivals and service
	 * curves for a node associated to the flow. Here, it needs to given the
	 * next node
	 *
	 * @param nc0
	 *            node
	 * @param flow 
	 * @param acOut
	 *            output arrival curve
	 * @param scOut
	 *            output service curve
	 */
	private void setNFACSCNext(NCNode nc0, NCFlow flow, WFuncArrival acOut, WFuncService scOut) {
		// need to provide outputs for next hop
		for (NCNode target : graph.getFlowTargets(flow)) {
			// For each target of the flow, nc0 is searched in that target's path and the node just
			// after it receives the curves.
			List<NCNode> l = flow.getPathes().get(target);
			// Stopping at size - 1 means the last node of a path never writes a successor; if nc0
			// is absent from a path, nothing is stored for it.
			for (int i = 0; i < l.size() - 1; i++) {
				NCNode nc = l.get(i);
				if (nc.equals(nc0)) {
					NCNode ncNext = l.get(i + 1);
					setNFAC(ncNext, flow, acOut);
					setNFSC(ncNext, flow, scOut);
					// Only the first occurrence of nc0 in a path is used; paths sharing a prefix
					// write the same next node with the same curves.
					break;
				}
			}
		}
	}
	
    /**
     * Initialize the Arrival Curves and Service Curves maps
     */
	@Override
	protected void initACSCCurves() {
		// After clearing, getNFAC returns null for every pair until sources are processed again.
		mapNFAC.clear();
		mapNFSC.clear();
	}

	/**
	 * Here, specific processing for the iteration in the recursive node path
	 *
	 * @param flow 
	 * @param nodesSubPath 
	 * @param loop 
	 *            iteration
	 * @param byClass 
	 * @return false if a required curve is missing or the delay limit is exceeded
	 */
	@Override
	protected boolean computeToNode(NCFlow flow, List<NCNode> nodesSubPath, long loop, boolean byClass) {
		// process nodes here to target through this iteration
		if (nodesSubPath.isEmpty()) return false;
		// L is the flow's maximum payload converted with unitBacklogs; it is the packet size used
		// in the source curves.
		double L = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(flow), this.unitBacklogs);
		// The last node of the sub-path is the target whose path samePathFromHere compares.
		NCNode target = nodesSubPath.get(nodesSubPath.size() - 1);
		for (int i = 0; i < nodesSubPath.size(); i++) {
			NCNode nc = nodesSubPath.get(i);
			
			// check if already processed ... avoid doing again
			Double nodeDelay = getNFdelay(nc, flow);
			if (nodeDelay == null) {
				String sp = NCUtil.getServicePolicy(nc);
				boolean FP = sp.equals("STATIC_PRIORITY");
				boolean FP_BLS = sp.equals("STATIC_PRIORITY_WITH_BLS");
				double delay = 0.0d;
				double C = NCUtil.getTransmissionCapacity(nc);
				NodeType nodeType = nc.getNodeType();
		
				// The first node of the sub-path, or any END_SYSTEM_CORE node, acts as the source.
				// Example: L = 1000, bag = 0.001, jitter = 0.0005 give rate = 1e6 and burst = 1000
				// * 1.5 = 1500.
				if (i == 0 || nodeType == NodeType.END_SYSTEM_CORE) {
					double bag = NCUtil.getPeriod(flow);
					double deadline = NCUtil.getDeadline(flow);
					double jitter = NCUtil.getSourceJitter(flow);
					double rate = (L / bag);
					double burst = (L * (1.0 + jitter/bag));
					delay = 0.0d;
					WFuncArrival o;
					// The two _B codes use a token bucket; every other code uses a stairs curve
					// built from L, bag, jitter, deadline and C.
					if (this.code == CalculCodes.CALCUL_TFA_B.ordinal() || this.code == CalculCodes.CALCUL_SFA_B.ordinal()) 
						o = WFuncArrival.createTokenBucket(rate, burst);
					else o = new WFuncArrivalStairs(L, bag, jitter, deadline, C);
					addNFdelay(nc, flow, delay);
					if (TRACE_STEPS) System.out.printf("%s: %s : %.2f µs\n", flow.getTechElement().getName(), nc.toString(), delay*1e6);
					// A dirac at zero delay is the initial service curve handed to the next hop.
					WFuncService scOut = this.funFacto.dirac(delay);										
					setNFACSCNext(nc, flow, o, scOut);										
				} else if (nodeType == NodeType.SWITCH_IN_PORT) {
					ArrayList<NCFlow> K = this.getMapInputFlows().get(nc);
					delay = 0.0d;
					// With store and forward, the delay is the largest L0 / C over the flows
					// entering the node. Payloads of 500 and 1500 at C = 1e8 give 1.5e-5; without
					// store and forward it stays 0.
					if (NCUtil.isStoreAndForward(nc)) {
						for (NCFlow flow0 : K) {
							double L0 = EUnit.unScaleValue(NCUtil.getMaxPayloadSize(flow0), this.unitBacklogs);
							delay = Math.max(L0/C, delay);
						}
					}
					addNFdelay(nc, flow, delay);
					if (TRACE_STEPS) System.out.printf("%s: %s : %.2f µs\n", flow.getTechElement().getName(), nc.toString(), delay*1e6);
					WFuncArrival acOut = getNFAC(nc, flow);
					WFuncService scOut = getNFSC(nc, flow);									
					// Convolving with dirac(delay) adds this hop's latency to the carried service
					// curve, while the arrival curve passes on unchanged.
					scOut = this.cc.convolute(scOut, this.funFacto.dirac(delay));										
					setNFACSCNext(nc, flow, acOut, scOut);
				} else if (nodeType == NodeType.SWITCH_CORE) {
					// A switch core adds its technological latency the same way an input port adds
					// its frame delay.
					double techLatency = NCUtil.getTechnologicalLatency(nc);
					delay = techLatency;
					addNFdelay(nc, flow, delay);
					if (TRACE_STEPS) System.out.printf("%s: %s : %.2f µs\n", flow.getTechElement().getName(), nc.toString(), delay*1e6);
					WFuncArrival acOut = getNFAC(nc, flow);
					WFuncService scOut = getNFSC(nc, flow);									
					scOut = this.cc.convolute(scOut, this.funFacto.dirac(delay));										
					setNFACSCNext(nc, flow, acOut, scOut);
				} else {
					WFuncArrival ac = null;
					WFuncService sc = null;
					ArrayList<NCFlow> K = this.getMapInputFlows().get(nc);
					if (nodeType == NodeType.END_SYSTEM_OUT_PORT || nodeType == NodeType.SWITCH_OUT_PORT || nodeType == NodeType.SWITCH_OUT_BLS_PORT) {
						ac = null;
						int currentPriority = NCUtil.getPriorityValue(flow, this.prioUtil);
						WFuncArrival acOthersForDeviation = null;
						WFuncArrival acOthersForPropagation = null;
						double LmaxLowerPriority = 0.0d;
						// find hyper-period of all traffics
						double PPCMbag = 0;
						// Every flow in K must already have a curve at this node. Otherwise the
						// missing flow is logged to sbReportingBlocked and false lets the caller
						// retry; PPCMbag ends as the largest period in K.
						for (NCFlow otherFlow : K) {
							WFuncArrival ac0 = getNFAC(nc, otherFlow);
							if (ac0 == null) {
								// other flows not yet processed...reentrant
								String pb = flow.getTechElement().getName() + " is requiring "+otherFlow.getTechElement().getName()+" on "+nc.toString();
								sbReportingBlocked.append(pb + '\n');
								return false;
							}
							double bag0 = NCUtil.getPeriod(otherFlow);
							if (bag0 > PPCMbag) PPCMbag = bag0;
						}

						// aggregation with priority effects: traffic not the
						// same prio -> degradation :
						HashMap<NCNode, ArrayList<NCFlow>> nodePrec2Flow = new HashMap<NCNode, ArrayList<NCFlow>>();
						NCNode BLSprec = null;
						for (NCFlow flow0 : K) {
							int flowPriority = NCUtil.getPriorityValue(flow0, this.prioUtil);
							if ((FP || FP_BLS) && flowPriority != currentPriority) continue;
							NCNode nc1 = getNodeOutPrec(nc, flow0);
							ArrayList<NCFlow> l = nodePrec2Flow.get(nc1);
							if (l == null) {
								l = new ArrayList<NCFlow>();
								nodePrec2Flow.put(nc1, l);
							}
							if (nc1 != null && BLS.isBLSPolicy(nc1.getTechElement())) BLSprec = nc1;
							l.add(flow0);
						}

						for (NCNode nc1 : nodePrec2Flow.keySet()) {
							WFuncArrival ac1 = null;
							Double COutPrec1 = null;
							// Arrival curves of one group are summed; the capacity is taken from
							// the first flow's predecessor.
							for (NCFlow flow0 : nodePrec2Flow.get(nc1)) {
								WFuncArrival ac0 = getNFAC(nc, flow0);
								if (ac1 == null) {
									ac1 = ac0;
									COutPrec1 = getCapacityOutPrec(nc, flow0);
								} else ac1 = WFuncArrival.addRaw(ac1, ac0);
							}
							// With shaping, each group's sum is capped by convolution with a
							// linear max at that predecessor capacity.
							if (COutPrec1 != null && this.shaping) {
								if (ac1 != null) ac1.beautify();
								ac1 = this.cc.convolve(ac1, this.funFacto.linearMax(COutPrec1));
							}
							// ac sums all groups and is the total arrival that the delay and
							// backlog are measured against.
							if (ac == null) {
								ac = ac1;
							} else {
								ac = WFuncArrival.addRaw(ac, ac1);
							}
						}

						// deviation delay of the static priority associated
						// with the flow under consideration
						boolean higherFound = false;
						// Under FP, flows with a smaller priority value set higherFound and count
						// as interference. Flows with a larger value add only their maximum packet
						// length as blocking.
						if (FP) {
							for (NCFlow otherFlow : K) {
								int otherPriority = NCUtil.getPriorityValue(otherFlow, this.prioUtil);
								WFuncArrival ac0 = getNFAC(nc, otherFlow);
								// The flow under study is skipped, so it never interferes with
								// itself.
								if (flow.equals(otherFlow)) continue;
								if (otherPriority < currentPriority) {
									higherFound = true;
									acOthersForDeviation = aggregat(acOthersForDeviation, ac0);
									// Interferers that share the rest of the path to the target
									// are left out of the propagation aggregate.
									if (!samePathFromHere(flow, otherFlow, nc, target)) acOthersForPropagation = aggregat(acOthersForPropagation, ac0);
								}
								if (otherPriority > currentPriority) LmaxLowerPriority = Math.max(otherFlow.getMaxPacketLength(this.unitBacklogs), LmaxLowerPriority);
							}
						} else {
							// Without FP, every other flow in K interferes with the flow under
							// study.
							for (NCFlow otherFlow : K) {
								WFuncArrival ac0 = getNFAC(nc, otherFlow);
								if (flow.equals(otherFlow)) continue;
								acOthersForDeviation = aggregat(acOthersForDeviation, ac0);
								if (!samePathFromHere(flow, otherFlow, nc, target)) acOthersForPropagation = aggregat(acOthersForPropagation, ac0);
							}
						}
						if (ac != null) ac.beautify();
						if (acOthersForDeviation != null) acOthersForDeviation.beautify();
						if (acOthersForPropagation != null) acOthersForPropagation.beautify();
						
						// build residual service curve
						WFuncService scBase = WFuncService.createRateLatency(C, 0.0d);
						sc = WFuncService.createRateLatency(C, 0.0d);
						// A BLS output port under FP_BLS takes its service curve from the BLS
						// object at deadline_max.
						if (FP_BLS && nodeType == NodeType.SWITCH_OUT_BLS_PORT) {
							BLS bls = new BLS(nc, this.L_CDT_max, this.L_NCDT_max);
							sc = bls.getSC_CDT(deadline_max);
						} else if (BLSprec != null && higherFound) {
							BLS bls = new BLS(nc, this.L_CDT_max, this.L_NCDT_max);
							WFuncService scNBLSfp = WFuncService.createRateLatency(C, 0.0d);
							if (acOthersForDeviation != null) {
								scNBLSfp = new WFuncService(WFuncService.sub(scNBLSfp, acOthersForDeviation));
								scNBLSfp = new WFuncService(this.cc.positivePart(scNBLSfp));
							}
							WFuncService scNBLSbls = new WFuncService(bls.getStrictServiceMin());
							WFuncService scSW_NBLS = new WFuncService(WFuncService.max(scNBLSfp, scNBLSbls));
							scSW_NBLS = new WFuncService(WFunc.add(scSW_NBLS, -this.L_ALL_max));
							scSW_NBLS = new WFuncService(this.cc.positivePart(scSW_NBLS));
							sc = new WFuncService(scSW_NBLS);
							if (acOthersForDeviation != null) sc = new WFuncService(WFuncService.sub(sc, acOthersForDeviation));
							if (LmaxLowerPriority > 0) sc = new WFuncService(WFunc.add(sc, -LmaxLowerPriority));
							if (acOthersForDeviation != null || LmaxLowerPriority > 0) sc = new WFuncService(this.cc.positivePart(sc));
						} else if (this.isSFA || FP || FP_BLS) {
							if (acOthersForDeviation != null) sc = new WFuncService(WFuncService.sub(sc, acOthersForDeviation));
							if (FP && LmaxLowerPriority > 0) sc = new WFuncService(WFunc.add(sc, -LmaxLowerPriority));
							if (acOthersForDeviation != null || LmaxLowerPriority > 0) sc = new WFuncService(this.cc.positivePart(sc));
						}
						// scMax caps output traffic at the link rate, or at the BLS maximum
						// service on BLS ports under FP_BLS.
						WFuncServiceMax scMax = this.funFacto.linearMax(C);
						if (nodeType == NodeType.SWITCH_OUT_BLS_PORT && FP_BLS) scMax = getGammaBLS(nc);

						// build delay and backlog
						delay = WFunc.getWopHorizontalDeviation(sc, ac);
						double backlogLocal = WFunc.getWopVerticalDeviation(sc, ac);
						
						// check deadline
						if (!isSFA) {
						  // Only non-SFA runs check the delay; exceeding MAX_DELAY flags the stop
						  // and returns false.
						  if (delay > MAX_DELAY) {
								this.stopBecauseDelay = true;
								if (!this.alreadyExceed) {
									this.alreadyExceed = true;
									System.out.printf("Stop because of Delays exceeded: %f (max=%f, nbx=%d)\n", delay, MAX_DELAY, nbx);
								}
								return false;
							}
						}
						
						// Backlog is stored only for switch output ports, keyed by the flow
						// priority under FP and by FIFO_PRIORITY otherwise.
						if (nodeType == NodeType.SWITCH_OUT_PORT) {
							if (FP) {
								setNbacklog(nc, currentPriority, backlogLocal);
							} else {
								setNbacklog(nc, FIFO_PRIORITY, backlogLocal);
							}
						}
						
						for (NCFlow flow0 : K) {
							// use service curve if desired
							if (FP || isSFA) {
								if (!flow.equals(flow0)) continue;
							}
							addNFdelay(nc, flow0, delay);
							if (TRACE_STEPS) System.out.printf("%s: %s : %.2f µs\n", flow0.getTechElement().getName(), nc.toString(), delay*1e6);
							WFuncArrival acIn = getNFAC(nc, flow0);											
							WFuncArrival acOut = new WFuncArrival(acIn);
							
							// compute out curve
							if (delay > 0 && !Double.isInfinite(delay)) {
								WFuncService scAdapted;
								// scAdapted is C·t minus traffic leaving on a different path,
								// floored at zero. It is raised to at least a dirac at the lite
								// engine's delay for the flow under study when that delay exists.
								if (acOthersForPropagation != null) {
									scAdapted = new WFuncService(WFuncService.sub(scBase,acOthersForPropagation));
									scAdapted = new WFuncService(this.cc.positivePart(scAdapted));	
									Double delayTFA = this.liteEngine.getNFdelay(nc, flow);
									if (delayTFA != null) {									
										WFuncService scDelayTFA = new WFuncService(this.funFacto.dirac(delayTFA));
										scAdapted = WFuncService.max(scAdapted, scDelayTFA);
									}
								} else scAdapted = scBase;
								// With shaping, the curve is first capped by scMax and then
								// deconvolved by scAdapted; without it, the curve is deconvolved
								// directly.
								if (this.shaping) {
									WFuncArrival icc = this.cc.convolve(acOut, scMax);
									acOut = this.cc.deconvolve(icc,scAdapted);
								} else acOut = this.cc.deconvolve(acOut, scAdapted);						
								
								// simplification if necessary : at each hyper
								// period, we have new (same) points
								if (simplifyOutputCurves) this.cc.simplify(acOut, 2.0 * PPCMbag, C);									

							}
							
							// build output residual service curve
							WFuncService scIn = getNFSC(nc, flow0);
							WFuncService scOut = new WFuncService(scIn);
							// Under SFA the residual sc is convolved into the carried service
							// curve, building the end-to-end curve; otherwise scIn passes
							// unchanged.
							if (this.isSFA) scOut = this.cc.convolute(scOut, sc);

							// need to provide outputs for next hop
							setNFACSCNext(nc, flow0, acOut, scOut);
						}
						
					} else {
						// Any other node type forwards its stored curves with zero delay; a
						// missing curve prints an error and returns false.
						ac = getNFAC(nc, flow);
						if (ac == null) {
							System.err.println("No AC curve#nc=" + nc.getTechElement().getName()+", flow="+flow.getTechElement().getName());
							return false;
						}
						sc = getNFSC(nc, flow);
						if (sc == null) {
							System.err.println("No SC curve#nc=" + nc.getTechElement().getName()+", flow="+flow.getTechElement().getName());
							return false;
						}
						delay = 0.0;
						addNFdelay(nc, flow, delay);
						if (TRACE_STEPS) System.out.printf("%s: %s : %.2f µs\n", flow.getTechElement().getName(), nc.toString(), delay*1e6);
						WFuncArrival acOut = ac;
						WFuncService scOut = sc;
						// need to provide outputs for next hop
						setNFACSCNext(nc, flow, acOut, scOut);
					}

				}
			} 
		}				

		// Reached once every node of the sub-path has been handled or skipped as already done.
		return true;
	}

	/**
	 * Builds a BLS for the node and returns its maximum service curve, which caps output on BLS
	 * ports.
	 */
	private WFuncServiceMax getGammaBLS(NCNode nc) {
		BLS bls = new BLS(nc, this.L_CDT_max, this.L_NCDT_max);
		return bls.getServiceMax();
	}

	/**
	 * True only when both flows have a path to target, both contain nc, and their node lists from
	 * nc to the end are equal. For example, A-B-C-D against X-B-C-D at B is true, and against
	 * X-B-E-D it is false.
	 */
	private boolean samePathFromHere(NCFlow flow1, NCFlow flow2, NCNode nc, NCNode target) {
		List<NCNode> l1 = flow1.getPathes().get(target);
		if (l1 == null) return false;
		int i1 = l1.indexOf(nc);
		if (i1 == -1) return false;
		List<NCNode> l2 = flow2.getPathes().get(target);
		if (l2 == null) return false;
		int i2 = l2.indexOf(nc);
		if (i2 == -1) return false;
		return l1.subList(i1, l1.size()).equals(l2.subList(i2, l2.size()));
	}

	/**
	 * The first call starts the sum from a new WFuncArrival built from ac0; later calls add with
	 * addRaw.
	 */
	private WFuncArrival aggregat(WFuncArrival ac, WFuncArrival ac0) {
		if (ac == null) ac = new WFuncArrival(ac0);	
		else ac = WFuncArrival.addRaw(ac, ac0);							
		return ac;
	}

	/**
	 * Report results
	 *
	 * @param results
	 */
	@Override
	public void assignResults(Results results, EUnit unitDelays, EUnit unitBacklogs) {
		boolean pbBacklog = false;
		// Each switch port's backlog is scaled to unitBacklogs, rounded up and stored under
		// element name, then port number.
		for (NCNode swPort : getNodesForBacklog()) {
			double res =  EUnit.scaleValue(getNbacklog(swPort), unitBacklogs);
			HashMap<Integer, Double> allBacklogs = results.getQueue().get(swPort.getTechElement().getName());
			if (allBacklogs == null) {
				allBacklogs = new HashMap<Integer, Double>();
				results.getQueue().put(swPort.getTechElement().getName(), allBacklogs);
			}
			allBacklogs.put(swPort.getPortNum(), VRConvert.ceil(res));
		}
		int nbPbDelays = 0;
		int nbFlowsTarget = 0;
		for (NCFlow flow : graph.getFlows()) {
			int priority = NCUtil.getPriorityValue(flow, this.prioUtil);
			HashMap<String, Double> delaysFlow = new HashMap<String, Double>();
			results.getDelayDetailled().put(flow.getTechElement().getName(), delaysFlow);
			double deadline = NCUtil.getDeadline(flow);
			for (NCNode target : graph.getFlowTargets(flow)) {
				List<NCNode> nodes = flow.getPathes().get(target);
				double res = 0;

				// For TFA the end-to-end delay is the sum of recorded per-node delays. Each delay
				// is also reported per port with its direction and priority, and nodes without a
				// delay are skipped.
				if (this.isTFA) {
					for (int i = 0; i < nodes.size(); i++) {
						NCNode nc = nodes.get(i);
						Double a = getNFdelay(nc, flow);
						if (a != null) {
							results.addDelayPerPort(nc.getTechElement().getName(), nc.getPortNum(), getSense(nc), priority, a);
							res += a;
						}
					}
				} else {
					// Otherwise a single deviation is taken between the arrival curve at the
					// second path node (the source's output) and the service curve accumulated at
					// the target. A one-node path gives 0.
					if (nodes.size() > 1) {
						NCNode ncSource = nodes.get(1);
						NCNode ncTarget = nodes.get(nodes.size()-1);
						WFuncArrival ac = getNFAC(ncSource, flow);
						if (ac == null) {
							System.err.println("Something wrong in the PBBO (ac)");//DEBUG							
							// A missing curve skips this target, so it counts neither as a miss
							// nor in nbFlowsTarget.
							continue;
						}
						WFuncService sc = getNFSC(ncTarget, flow);
						if (sc == null) {
							System.err.println("Something wrong in the PBBO (sc)");//DEBUG							
							continue;
						}
						res = WFunc.getWopHorizontalDeviation(sc, ac);
					}
				}
				// The deadline is compared with the unscaled delay, before conversion to
				// unitDelays.
				if (res > deadline) nbPbDelays++;
				delaysFlow.put(target.getTechElement().getName(), VRConvert.ceil(EUnit.scaleValue(res, unitDelays)));
				nbFlowsTarget++;
			}
		}
		
		results.consolidateDelayPrio();

		calculJitters(results, unitDelays, unitBacklogs);
		calculContention(results);
				
		if (nbFlowsTarget > 0) {
			String[] lossRate = new String[2];
			// The percentage is ceil(100 * (delay misses + nbPbJitters) / targets); 1 miss, 0
			// jitter problems and 3 targets give 34. nbPbJitters is read after calculJitters has
			// run.
			lossRate[0] = String.format("%.0f",Math.ceil(100.0 * (nbPbDelays + nbPbJitters) / nbFlowsTarget));
			lossRate[1] = pbBacklog ? "yes" : "no";
			results.setLossRate(lossRate);
			
		} else {
			// With no targets, the loss rate is reported as "0" and "no".
			String[] lossRate = new String[2];
			lossRate[0] = "0";
			lossRate[1] = "no";
			results.setLossRate(lossRate);
		}
	}

	@Override
	public String getAC(NCNode nc, NCFlow flow) {
		// The pair must already have a stored arrival curve; its text form is returned.
		WFuncArrival out = getNFAC(nc, flow);
		return out.toString();
	}

	@Override
	public String getSC(NCNode nc, NCFlow flow) {
		// The pair must already have a stored service curve; its text form is returned.
		WFuncService out = getNFSC(nc, flow);
		return out.toString();
	}

	@Override
	public String getCalculationTitle() {
		return "Total Flow Analsis";
	}

	@Override
	protected double calculDelay(NCFlow flow, List<NCNode> nodesSubPath, boolean byClass) {
		// Sums the recorded delays over the sub-path, skipping nodes with none, so a partly
		// processed path yields a partial sum.
		double delay = 0.0d;
		for (int i = 0; i < nodesSubPath.size(); i++) {
			NCNode nc = nodesSubPath.get(i);
			Double a = getNFdelay(nc, flow);
			if (a != null) delay += a;
		}
		return delay;
	}

}
